/*
 * Records one word found by spell checking, with its chosen replacement, its suggestions, flags
 * for excluding it or adding it to the dictionary, and four maps of where it occurs. The
 * no-argument constructor leaves the list and maps null.
 */
package com.evnodor.editor.models.reports;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@Data
@NoArgsConstructor
public class IRSpellCheckItem {

    private String word;
    private String replacement;
    private List<String> suggestions;
    private boolean excludeWord;
    private boolean addToDictionary;
    private HashMap<String, String> usecaseOcurrences;
    private HashMap<String, String> threatOcurrences;
    private HashMap<String, String> weaknessOcurrences;
    private HashMap<String, String> controlOcurrences;

    public IRSpellCheckItem(String word){
        this.word               = word;
        // The replacement starts as an empty string, not null, and both flags start false.
        this.replacement        = "";
        this.excludeWord        = false;
        this.addToDictionary    = false;
        this.suggestions        = new ArrayList<>();
        this.usecaseOcurrences  = new HashMap<>();
        this.threatOcurrences   = new HashMap<>();
        this.weaknessOcurrences = new HashMap<>();
        this.controlOcurrences  = new HashMap<>();
    }
}
