/*
 * Test outcome summary for one version: failure and success counters start at zero, and results
 * map string keys to lists of strings.
 */
package com.evnodor.editor.models.reports;

import java.util.HashMap;
import java.util.List;

import lombok.Data;

@Data
public class IRTestReport {

    private String versionRef;
    private int numFailedTests;
    private int numSuccessTests;
    private HashMap<String, List<String>> testResults;

    public IRTestReport(String versionRef) {
        this.versionRef = versionRef;
        this.numFailedTests = 0;
        this.numSuccessTests = 0;
        this.testResults = new HashMap<>();
    }
}
