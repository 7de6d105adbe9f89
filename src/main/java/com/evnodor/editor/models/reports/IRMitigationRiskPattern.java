/*
 * Holds a reference string and a list of mitigation items that starts empty, with Lombok-generated
 * accessors.
 */
package com.evnodor.editor.models.reports;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class IRMitigationRiskPattern {

    private String ref;
    private List<IRMitigationItem> threats;

    public IRMitigationRiskPattern(String ref) {
        this.ref = ref;
        this.threats = new ArrayList<>();
    }
}
