/*
 * Holds four risk rating values as unparsed, unchecked strings; Lombok generates accessors,
 * equals, hashCode and toString over all four.
 */
package com.evnodor.editor.models.elements;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class IRRiskRating {
    private String confidentiality;
    private String integrity;
    private String availability;
    private String easeOfExploitation;

    /**
     * Fills all four fields at once; the no-arg constructor instead leaves each one null.
     */
    public IRRiskRating(String confidentiality, String integrity, String availability, String easeOfExploitation) {
        this.confidentiality = confidentiality;
        this.integrity = integrity;
        this.availability = availability;
        this.easeOfExploitation = easeOfExploitation;
    }
}
