/*
 * Holds three sets of string entries, replaced, removed and similar, for one version reference,
 * and Lombok generates the accessors, equals, hashCode and toString.
 */
package com.evnodor.editor.models.reports;

import lombok.Data;

import java.util.Set;
import java.util.TreeSet;

@Data
public class IRReferenceReport {

    private String             versionRef;
    private Set<String>        replaced;
    private Set<String>        removed;
    private Set<String>        similar;

    public IRReferenceReport(String versionRef) {
        this.versionRef = versionRef;
        // TreeSet keeps the entries sorted and drops duplicates.
        this.replaced   = new TreeSet<>();
        this.removed    = new TreeSet<>();
        this.similar    = new TreeSet<>();
    }


}
