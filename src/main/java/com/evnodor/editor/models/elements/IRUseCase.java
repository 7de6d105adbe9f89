/*
 * Use case element that adds no fields of its own and only forwards ref, name and description.
 */
package com.evnodor.editor.models.elements;

import com.evnodor.editor.models.IRBaseElement;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class IRUseCase extends IRBaseElement {

    /**
     * Draws a random uuid.
     */
    public IRUseCase(String ref, String name, String desc) {
        super(ref, name, desc);
    }

    /**
     * Keeps the caller's uuid.
     */
    public IRUseCase(String uuid, String ref, String name, String desc) {
        super(uuid, ref, name, desc);
    }
}
