/*
 * Per-version count summary of element kinds plus library reports; the no-argument constructor
 * leaves the counts at zero and the version and list null until setters fill them.
 */
package com.evnodor.editor.models.reports;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class IRVersionReport {

    private String version;
    private int numLibraries;
    private int numRiskPatterns;
    private int numWeaknesses;
    private int numUsecases;
    private int numThreats;
    private int numControls;
    private int numReferences;
    private int numStandards;
    private int numCategories;
    private int numComponents;
    private int numRules;
    private List<IRLibraryReport> libraryReport;

}
