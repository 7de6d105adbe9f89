/*
 * Models a library as string-keyed sorted maps of risk patterns, component definitions and
 * relations, plus a list of rules, with revision, filename and the enabled flag kept as strings.
 * Both full constructors start every collection empty, so callers fill them afterwards through the
 * getters. getListFromRelations and createLibraryReport read only the relations map and the
 * collection sizes, turning them into a set of distinct ids or a summary report.
 */
package com.evnodor.editor.models.elements;

import com.evnodor.editor.models.IRBaseElement;
import com.evnodor.editor.models.reports.IRLibraryReport;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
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
     * A TreeMap keeps its keys in natural string order, so iterating over patterns, definitions or
     * relations visits them sorted by key.
     */
    private TreeMap<String, IRRiskPattern> riskPatterns;
    private List<IRRule> rules;
    private TreeMap<String, IRComponentDefinition> componentDefinitions;
    private TreeMap<String, IRRelation> relations;


    /**
     * Delegates to the six-argument constructor: ref also serves as name and filename, revision is
     * "1" and enabled is "true".
     */
    public IRLibrary(String ref) {
        this(ref, ref, "", "1", ref, "true");
    }


    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public IRLibrary(String uuid, String ref, String name, String desc, String revision, String filename, String libraryEnabled) {
        super(uuid, ref, name, desc);
        this.revision = revision;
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

    /**
     * attrib must be one of "controls", "weaknesses", "threats" or "usecases"; any other value
     * adds nothing, so the method returns an empty set.
     */
    public Set<String> getListFromRelations(String attrib) {
        Set<String> valuesInLibrary = new HashSet<>();
        for (IRRelation r : getRelations().values()) {
            switch(attrib){
                case "controls":
                    valuesInLibrary.add(r.getControlUuid());
                    break;
                case "weaknesses":
                    valuesInLibrary.add(r.getWeaknessUuid());
                    break;
                case "threats":
                    valuesInLibrary.add(r.getThreatUuid());
                    break;
                case "usecases" :
                    valuesInLibrary.add(r.getUsecaseUuid());
                    break;
                default:
                    break;
            }
        }
        // Drops null and empty ids only after collecting them. For example, control ids "c1", "c1"
        // and null across three relations give {"c1"}.
        valuesInLibrary.removeIf(item -> item == null || item.isEmpty());
        return valuesInLibrary;
    }

    public IRLibraryReport createLibraryReport() {
        IRLibraryReport libraryReport = new IRLibraryReport();
        libraryReport.setLibraryRef(getRef());
        libraryReport.setLibraryName(getName());
        libraryReport.setLibraryDesc(getDesc());
        libraryReport.setRevision(getRevision());
        libraryReport.setEnabled(getEnabled());
        libraryReport.setLibraryFilename(getFilename());
        libraryReport.setNumComponentDefinitions(getComponentDefinitions().size());
        libraryReport.setNumRiskPatterns(getRiskPatterns().size());
        libraryReport.setNumRules(getRules().size());
        // The sets count distinct ids, so use case ids u1, u1 and u2 give 2. Here a null or empty
        // id is not removed and counts as one value of its own.
        Set<String> libraryUsecases = new HashSet<>();
        Set<String> libraryThreats = new HashSet<>();
        for (IRRelation re: getRelations().values()) {
            libraryUsecases.add(re.getUsecaseUuid());
            libraryThreats.add(re.getThreatUuid());
        }
        libraryReport.setNumUsecases(libraryUsecases.size());
        libraryReport.setNumThreats(libraryThreats.size());
        return libraryReport;
    }
}
