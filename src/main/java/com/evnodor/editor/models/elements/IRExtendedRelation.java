/*
 * Holds one library relation row with each linked element named by a reference string, plus the
 * library and risk pattern references that place it. Lombok generates the accessors and an
 * equality check over every field.
 */
package com.evnodor.editor.models.elements;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class IRExtendedRelation {
    private String libraryRef;
    private String riskPatternRef;
    private String usecaseRef;
    private String threatRef;
    private String weaknessRef;
    private String controlRef;
    private String mitigation;


    /**
     * Assigns all seven values as given, with no checks, so a null argument stays null in the
     * field.
     */
    public IRExtendedRelation(String libraryRef, String riskPatternRef, String usecaseRef, String threatRef, String weaknessRef, String controlRef, String mitigation) {
        this.libraryRef = libraryRef;
        this.riskPatternRef = riskPatternRef;
        this.usecaseRef = usecaseRef;
        this.threatRef = threatRef;
        this.weaknessRef = weaknessRef;
        this.controlRef = controlRef;
        this.mitigation = mitigation;
    }
    /**
     * Extends a relation from UUIDs to references, taking the use case, threat,
     * weakness and control identifiers from the given relation.
     */
    public IRExtendedRelation(String libraryRef, String riskPatternRef, IRRelation relation) {
        // The relation's own uuid and its risk pattern UUID are not copied; riskPatternRef comes
        // only from the argument, and a null relation throws NullPointerException.
        this.libraryRef = libraryRef;
        this.riskPatternRef = riskPatternRef;
        this.usecaseRef = relation.getUsecaseUuid();
        this.threatRef = relation.getThreatUuid();
        this.weaknessRef = relation.getWeaknessUuid();
        this.controlRef = relation.getControlUuid();
        this.mitigation = relation.getMitigation();

    }



}
