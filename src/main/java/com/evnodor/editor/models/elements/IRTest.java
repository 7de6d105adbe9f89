package com.evnodor.editor.models.elements;

import java.util.TreeMap;
import java.util.UUID;

import lombok.Data;

/**
 * Test of a weakness or control: its steps and references (link key to reference uuid).
 */
@Data
public class IRTest {
    private String uuid;
    private String steps;
    private TreeMap<String, String> references;

    /**
     * A new test gets a random uuid, empty steps and no references.
     */
    public IRTest() {
        this(UUID.randomUUID().toString(), "");
    }

    public IRTest(String uuid, String steps) {
        this.uuid = uuid;
        this.steps = steps;
        this.references = new TreeMap<>();
    }
}
