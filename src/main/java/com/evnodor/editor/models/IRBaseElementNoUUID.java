package com.evnodor.editor.models;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Base of the relation tree items, which hold only the uuid of the element they stand for.
 */
@Data
@NoArgsConstructor
public class IRBaseElementNoUUID {

    private String ref;

    public IRBaseElementNoUUID(String ref) {
        this.ref = ref;
    }
}
