/*
 * Collects suggested library, threat, weakness and control strings, plus suggested relations, each
 * in its own set that starts empty, so repeated additions are dropped.
 */
package com.evnodor.editor.models.reports;

import com.evnodor.editor.models.elements.IRRelation;

import java.util.HashSet;
import java.util.Set;

import lombok.Data;

@Data
public class IRSuggestions {

    private Set<String> librarySuggestions;
    private Set<String> threatSuggestions;
    private Set<String> weaknessSuggestions;
    private Set<String> controlSuggestions;
    /**
     * Whether two relations count as duplicates depends on how IRRelation defines equals and
     * hashCode.
     */
    private Set<IRRelation> relationSuggestions;

    public IRSuggestions() {
        this.librarySuggestions = new HashSet<>();
        this.threatSuggestions = new HashSet<>();
        this.weaknessSuggestions = new HashSet<>();
        this.controlSuggestions = new HashSet<>();
        this.relationSuggestions = new HashSet<>();
    }
}
