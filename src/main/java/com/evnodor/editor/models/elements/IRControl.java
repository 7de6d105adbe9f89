/*
 * Control element whose two constructors both run init, so every list, map and the test start
 * non-null and empty, with cost "0" and an empty state; the no-argument constructor leaves all of
 * them null.
 */
package com.evnodor.editor.models.elements;

import com.evnodor.editor.models.IRBaseElement;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * Countermeasure. References and standards map a link key to the uuid of a reference or standard
 * of the version; implementations are written as "platform_::_desc".
 */
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class IRControl extends IRBaseElement {

    private String state;
    private String cost;
    private IRTest test;
    private TreeMap<String, String> references;
    private TreeMap<String, String> standards;
    private List<String> implementations;
    private List<String> baseStandard;
    private List<String> baseStandardSection;
    private List<String> scope;
    private List<String> mitre;

    /**
     * Gets a random uuid and an empty description.
     */
    public IRControl(String ref, String name) {
        super(ref, name, "");
        init();
    }

    /**
     * Keeps the caller's uuid, unlike the two-argument constructor.
     */
    public IRControl(String uuid, String ref, String name, String desc) {
        super(uuid, ref, name, desc);
        init();
    }

    private void init() {
        this.state = "";
        // Cost is held as text, starting at "0".
        this.cost = "0";
        // A new test carries its own random uuid, empty steps and no references.
        this.test = new IRTest();
        this.references = new TreeMap<>();
        this.standards = new TreeMap<>();
        this.implementations = new ArrayList<>();
        this.baseStandard = new ArrayList<>();
        this.baseStandardSection = new ArrayList<>();
        this.scope = new ArrayList<>();
        this.mitre = new ArrayList<>();
    }
}
