/*
 * Threat node in a uuid-less item tree, holding weakness items with their controls plus controls
 * attached directly.
 */
package com.evnodor.editor.models.elements;

import com.evnodor.editor.models.IRBaseElementNoUUID;

import java.util.HashMap;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class IRThreatItem extends IRBaseElementNoUUID {
    private HashMap<String, IRWeaknessItem> weaknesses;
    /**
     * Controls kept on the threat itself rather than under any weakness.
     */
    private HashMap<String, IRControlItem> orphanedControls;

    public IRThreatItem(String ref) {
        super(ref);
        weaknesses = new HashMap<>();
        orphanedControls = new HashMap<>();
    }
}
