package com.evnodor.editor.models.elements;

import com.evnodor.editor.models.IRBaseElementNoUUID;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * A control in the relation tree: its ref holds the control uuid, with the relation's mitigation.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class IRControlItem extends IRBaseElementNoUUID {
    private String mitigation;

    public IRControlItem(String ref, String mitigation) {
        super(ref);
        this.mitigation = mitigation;
    }
}
