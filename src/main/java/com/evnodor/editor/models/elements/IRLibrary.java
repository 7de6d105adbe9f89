package com.evnodor.editor.models.elements;

import com.evnodor.editor.models.IRBaseElement;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/*
Represents a library with its risk patterns, rules, component definitions and relations.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class IRLibrary extends IRBaseElement implements Cloneable {

    private String revision;
    private String filename;
    private String enabled;
    /**
     * TreeMaps keep entries sorted by key, so iteration order is key order, not insertion order.
     */
    private TreeMap<String, IRRiskPattern> riskPatterns;
    private List<IRRule> rules;
    private TreeMap<String, IRComponentDefinition> componentDefinitions;
    private TreeMap<String, IRRelation> relations;


    public IRLibrary(String ref) {
        // Delegates to the six-argument constructor: name and filename become ref, desc is empty,
        // revision is "1", enabled is "true".
        this(ref, ref, "", "1", ref, "true");
    }


    @Override
    public Object clone() throws CloneNotSupportedException {
        // This method copies none of the maps or the rules list itself, so a clone may share them
        // with the original.
        return super.clone();
    }

    public IRLibrary(String uuid, String ref, String name, String desc, String revision, String filename, String libraryEnabled) {
        super(uuid, ref, name, desc);
        this.revision = revision;
        // Both argument constructors start every collection empty; only the no-args constructor
        // leaves them null.
        this.componentDefinitions = new TreeMap<>();
        this.riskPatterns = new TreeMap<>();
        this.rules = new ArrayList<>();
        this.filename = filename;
        this.enabled = libraryEnabled;
        this.relations = new TreeMap<>();
    }

    public IRLibrary(String ref, String name, String desc, String revision, String filename, String libraryEnabled) {
        super(ref, name, desc);
        this.revision = revision;
        this.componentDefinitions = new TreeMap<>();
        this.riskPatterns = new TreeMap<>();
        this.rules = new ArrayList<>();
        this.filename = filename;
        this.enabled = libraryEnabled;
        this.relations = new TreeMap<>();
    }


}
