/*
 * Holds one library's report for Lombok's @Data: its reference, name, description, revision,
 * enabled flag and filename as strings, plus counts of its contents.
 */
package com.evnodor.editor.models.reports;

import lombok.Data;

/**
 * Model containing the information of a library report.
 */
@Data
public class IRLibraryReport {

    private String libraryRef;
    private String libraryName;
    private String libraryDesc;
    private String revision;
    private String enabled;
    private String libraryFilename;

    private int numComponentDefinitions;
    private int numRiskPatterns;
    private int numThreats;
    private int numUsecases;
    private int numRules;


}
