/*
 * Links a risk pattern, use case, threat, weakness and control by their UUIDs, with mitigation
 * text, under its own UUID. Lombok equality compares all seven fields.
 */
package com.evnodor.editor.models.elements;

import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class IRRelation {
    private String uuid;
    private String riskPatternUuid;
    private String usecaseUuid;
    private String threatUuid;
    private String weaknessUuid;
    private String controlUuid;
    private String mitigation;

    public IRRelation(String riskPatternUuid, String usecaseUuid, String threatUuid, String weaknessUuid, String controlUuid, String mitigation) {
        // Generates a random UUID, so two relations built from identical arguments still differ in
        // uuid and are unequal.
        this.uuid = UUID.randomUUID().toString();
        this.riskPatternUuid = riskPatternUuid;
        this.usecaseUuid = usecaseUuid;
        this.threatUuid = threatUuid;
        this.weaknessUuid = weaknessUuid;
        this.controlUuid = controlUuid;
        this.mitigation = mitigation;
    }

    public IRRelation(String uuid, String riskPatternUuid, String usecaseUuid, String threatUuid, String weaknessUuid, String controlUuid, String mitigation) {
        // Keeps the caller's uuid as is, so identical arguments give equal relations.
        this.uuid = uuid;
        this.riskPatternUuid = riskPatternUuid;
        this.usecaseUuid = usecaseUuid;
        this.threatUuid = threatUuid;
        this.weaknessUuid = weaknessUuid;
        this.controlUuid = controlUuid;
        this.mitigation = mitigation;
    }


}
