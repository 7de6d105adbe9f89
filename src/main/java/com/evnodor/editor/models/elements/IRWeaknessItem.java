/*
 * Weakness node in the uuid-less item tree, holding control items by String key; only the ref
 * constructor creates that map.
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
public class IRWeaknessItem extends IRBaseElementNoUUID {
    private HashMap<String, IRControlItem> controls;

    public IRWeaknessItem(String ref) {
        super(ref);
        controls = new HashMap<>();
    }
}
