/*
 * Root of the uuid-less item tree: threat items by String key, each holding weaknesses and
 * controls.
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
public class IRUseCaseItem extends IRBaseElementNoUUID {
    private HashMap<String, IRThreatItem> threats;

    public IRUseCaseItem(String ref) {
        super(ref);
        threats = new HashMap<>();
    }
}
