package com.evnodor.editor.models;

import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Base of every element that carries a uuid, a ref, a name and a description.
 */
@Data
@NoArgsConstructor
public class IRBaseElement {

    private String uuid;
    private String ref;
    private String name;
    private String desc;

    public IRBaseElement(String uuid, String ref, String name, String desc) {
        this.uuid = uuid;
        this.ref = ref;
        this.name = name;
        this.desc = desc;
    }

    /**
     * Draws a fresh random uuid.
     */
    public IRBaseElement(String ref, String name, String desc) {
        this(UUID.randomUUID().toString(), ref, name, desc);
    }

    /**
     * Copies the uuid, ref, name and desc of another element.
     */
    public IRBaseElement(IRBaseElement element) {
        this(element.getUuid(), element.getRef(), element.getName(), element.getDesc());
    }
}
