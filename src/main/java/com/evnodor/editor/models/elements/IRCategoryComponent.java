/*
 * Category element that never takes a description, since both constructors store an empty desc.
 */
package com.evnodor.editor.models.elements;

import com.evnodor.editor.models.IRBaseElement;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * Category of component definitions, which point at it by ref.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class IRCategoryComponent extends IRBaseElement {

    /**
     * A fresh random uuid is drawn by the base constructor.
     */
    public IRCategoryComponent(String ref, String name) {
        super(ref, name, "");
    }

    public IRCategoryComponent(String uuid, String ref, String name) {
        super(uuid, ref, name, "");
    }
}
