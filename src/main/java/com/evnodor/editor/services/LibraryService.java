/*
 * Reads and edits one library of a version kept in memory by DataService: its settings, component
 * definitions, risk patterns, relations and rules, and reports built from them. Each public method
 * resolves the library through getExistingLibrary, either directly or through checkMitigation, and
 * then works on that object in place. checkMitigation walks the relation tree given by DataService
 * and totals the mitigation of the controls under each use case and threat. balanceMitigation
 * rewrites relation mitigations from that report. Export goes through IOFacade and spelling work
 * through SpellcheckService, and both receive the same resolved version and library.
 */
package com.evnodor.editor.services;

import com.evnodor.editor.configuration.ILEConstants;
import com.evnodor.editor.configuration.Safety;
import com.evnodor.editor.exceptions.ILEException;
import com.evnodor.editor.facades.IOFacade;
import com.evnodor.editor.models.ILEVersion;
import com.evnodor.editor.models.IRBaseElement;
import com.evnodor.editor.models.elements.IRComponentDefinition;
import com.evnodor.editor.models.elements.IRControlItem;
import com.evnodor.editor.models.elements.IRLibrary;
import com.evnodor.editor.models.elements.IRRelation;
import com.evnodor.editor.models.elements.IRRiskPattern;
import com.evnodor.editor.models.elements.IRRiskPatternItem;
import com.evnodor.editor.models.elements.IRRule;
import com.evnodor.editor.models.elements.IRRuleAction;
import com.evnodor.editor.models.elements.IRRuleCondition;
import com.evnodor.editor.models.elements.IRThreatItem;
import com.evnodor.editor.models.elements.IRUseCaseItem;
import com.evnodor.editor.models.graph.Graph;
import com.evnodor.editor.models.reports.IRLibraryReport;
import com.evnodor.editor.models.reports.IRMitigationItem;
import com.evnodor.editor.models.reports.IRMitigationReport;
import com.evnodor.editor.models.reports.IRMitigationRiskPattern;
import com.evnodor.editor.models.reports.IRSpellCheckItem;
import com.evnodor.editor.models.request.ComponentRequest;
import com.evnodor.editor.models.request.LibraryUpdateRequest;
import com.evnodor.editor.models.request.RelationRequest;
import com.evnodor.editor.models.request.RiskPatternRequest;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * Spring service working on one library of a version held by DataService, looked up by versionRef
 * and libraryRef.
 */
@Service
@AllArgsConstructor
public class LibraryService {

    private static final Logger logger = LogManager.getLogger(LibraryService.class);
    private final DataService dataService;
    private final IOFacade ioFacade;
    private final SpellcheckService spellcheckService;

    /***************************/
    /** LIBRARY **/
    /***************************/
    public IRLibraryReport createLibraryReport(String versionRef, String libraryRef) {
        // Called only for its lookup and the result is dropped, so the same existence check as in
        // every other method runs before the report is built.
        getExistingLibrary(versionRef, libraryRef);
        return dataService.createLibraryReport(versionRef, libraryRef);
    }

    /**
     * Partial update: a null field keeps the current value. A new ref re-keys the library in its
     * version.
     */
    public void updateLibrary(String versionRef, String libraryRef, LibraryUpdateRequest request) {
        final IRLibrary lib = getExistingLibrary(versionRef, libraryRef);
        // Removing before setRef and putting after it moves the entry from the old ref to the new
        // one. A null or unchanged ref leaves the entry where it is.
        if (request.getRef() != null && !request.getRef().equals(libraryRef)) {
            dataService.removeLibrary(versionRef, libraryRef);
            lib.setRef(request.getRef());
            dataService.putLibrary(versionRef, lib);
        }
        // The fields are set on the same object that was put back, so they apply whether or not
        // the ref changed.
        if (request.getName() != null)
            lib.setName(request.getName());
        if (request.getDesc() != null)
            lib.setDesc(request.getDesc());
        if (request.getRevision() != null)
            lib.setRevision(request.getRevision());
        if (request.getFilename() != null)
            lib.setFilename(request.getFilename());
        if (request.getEnabled() != null)
            lib.setEnabled(request.getEnabled());
    }

    /**
     * A node per rule, per distinct condition and per distinct action (name and value), with
     * edges from condition to rule and from rule to action.
     */
    public Graph createRulesGraph(String versionRef, String libraryRef) {
        final IRLibrary lib = getExistingLibrary(versionRef, libraryRef);
        final Graph graph = new Graph(libraryRef);
        // The keys are [type, name, value] lists compared by content, so equal conditions or
        // actions in several rules share one node.
        final Map<List<String>, String> nodeIds = new HashMap<>();
        for (IRRule rule : lib.getRules()) {
            // Ids are numbered by the node count at that moment, and that count only grows.
            // Example: a first rule with one condition and one action yields rule-0, condition-1
            // and action-2, so the next rule is rule-3.
            final String ruleId = "rule-" + graph.getNodes().size();
            graph.getNodes().add(new Graph.Node(ruleId, rule.getName(), "rule", null));
            for (IRRuleCondition c : rule.getConditions()) {
                // A condition repeated within one rule resolves to the same node id and adds a
                // second identical edge.
                graph.getEdges().add(new Graph.Edge(nodeId(graph, nodeIds, "condition", c.getName(), c.getValue()), ruleId));
            }
            for (IRRuleAction a : rule.getActions()) {
                graph.getEdges().add(new Graph.Edge(ruleId, nodeId(graph, nodeIds, "action", a.getName(), a.getValue())));
            }
        }
        return graph;
    }

    /**
     * One item per use case and threat of each risk pattern in the relation tree, with the
     * controls that mitigate it sorted by ref. Refs of elements missing from the version or
     * library are shown as their uuids.
     */
    public IRMitigationReport checkMitigation(String versionRef, String libraryRef) {
        // The version supplies the refs of use cases, threats and controls, and the library's risk
        // patterns supply the risk pattern ref.
        final ILEVersion version = dataService.getExistingVersion(versionRef);
        final IRLibrary lib = getExistingLibrary(versionRef, libraryRef);
        final IRMitigationReport report = new IRMitigationReport();
        // Each item's getRef is compared below with relation risk pattern uuids, so it holds a
        // uuid, and refOf turns it into a readable ref.
        for (IRRiskPatternItem rp : dataService.getRelationsInTree(lib).values()) {
            final IRMitigationRiskPattern rpReport = new IRMitigationRiskPattern(refOf(lib.getRiskPatterns(), rp.getRef()));
            for (IRUseCaseItem uc : rp.getUsecases().values()) {
                for (IRThreatItem t : uc.getThreats().values()) {
                    // Controls reached through weaknesses and orphaned controls are merged by ref.
                    // putIfAbsent keeps the first entry met, so a control listed twice is counted
                    // once, with the mitigation of its first entry.
                    final Map<String, IRControlItem> controls = new HashMap<>();
                    t.getWeaknesses().values().forEach(w -> w.getControls().values().forEach(c -> controls.putIfAbsent(c.getRef(), c)));
                    t.getOrphanedControls().values().forEach(c -> controls.putIfAbsent(c.getRef(), c));
                    final IRMitigationItem item = new IRMitigationItem();
                    item.setUsecaseRef(refOf(version.getUsecases(), uc.getRef()));
                    item.setThreatRef(refOf(version.getThreats(), t.getRef()));
                    // Each control is rebuilt with its version ref for display and sorted by that
                    // ref. balanceMitigation relies on index 0 being the first control by ref.
                    item.setControls(controls.values().stream().map(c -> new IRControlItem(refOf(version.getControls(), c.getRef()), c.getMitigation()))
                            .sorted(Comparator.comparing(IRControlItem::getRef)).collect(Collectors.toList()));
                    // Relations are matched on risk pattern, use case and threat uuid only. Every
                    // weakness and control relation of this threat is therefore attached,
                    // including ones whose control part is empty.
                    item.setRelations(lib.getRelations().values().stream().filter(r -> r.getRiskPatternUuid().equals(rp.getRef())
                            && r.getUsecaseUuid().equals(uc.getRef()) && r.getThreatUuid().equals(t.getRef())).collect(Collectors.toSet()));
                    // Example: controls at 40, 40 and "x" total 80 and are flagged, while controls
                    // at 60 and 40 total 100 and pass.
                    final int total = item.getControls().stream().mapToInt(c -> mitigationOf(c.getMitigation())).sum();
                    item.setTotal(String.valueOf(total));
                    // A threat with no controls is reported with total 0 but is not an error, so
                    // balanceMitigation never sees an empty control list.
                    if (!controls.isEmpty() && total != 100) {
                        item.setError(true);
                        item.setMessage("Mitigation of threat " + item.getThreatRef() + " in use case " + item.getUsecaseRef() + " totals " + total + ", not 100");
                    }
                    rpReport.getThreats().add(item);
                }
            }
            report.getRiskPatterns().add(rpReport);
        }
        return report;
    }

    /**
     * For each use case and threat whose controls do not total 100, the controls share 100
     * evenly and the first control by ref takes the remainder, e.g. 34, 33, 33. Every relation of
     * a control gets its share.
     */
    public void balanceMitigation(String versionRef, String libraryRef) {
        final ILEVersion version = dataService.getExistingVersion(versionRef);
        // Works from a fresh report, so the error flags and sorted control lists match the current
        // relations.
        for (IRMitigationRiskPattern rp : checkMitigation(versionRef, libraryRef).getRiskPatterns()) {
            for (IRMitigationItem item : rp.getThreats()) {
                if (item.isError()) {
                    // n counts distinct controls by ref, not relations. Example with three
                    // controls: each gets 100 / 3 = 33, and the first by ref adds 100 % 3 = 1 to
                    // reach 34.
                    final int n = item.getControls().size();
                    final String first = item.getControls().get(0).getRef();
                    for (IRRelation r : item.getRelations()) {
                        // Relations without a control carry "" and are left untouched.
                        if (!"".equals(r.getControlUuid())) {
                            // The control uuid goes through refOf exactly as in checkMitigation,
                            // so it compares correctly with the sorted refs.
                            final boolean isFirst = refOf(version.getControls(), r.getControlUuid()).equals(first);
                            r.setMitigation(String.valueOf(100 / n + (isFirst ? 100 % n : 0)));
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes one library to output/<version>, as VersionService.exportVersionToFolder does for all
     * of them. An unknown format writes nothing; errors are logged and rethrown as ILEException.
     */
    public void exportLibrary(String versionRef, String libraryRef, String format) {
        logger.info("Exporting " + libraryRef + " of " + versionRef + " to " + format);
        final ILEVersion version = dataService.getExistingVersion(versionRef);
        final IRLibrary lib = getExistingLibrary(versionRef, libraryRef);
        // The version name becomes a path segment, so it is checked before any folder is built or
        // created.
        if (!Safety.isSafeInput(version.getVersion())) {
            throw new ILEException("Version name is not valid: " + version.getVersion());
        }
        final String versionPath = ILEConstants.OUTPUT_FOLDER + "/" + version.getVersion();
        // mkdirs also creates the output folder itself when it is missing, and does nothing when
        // the folder already exists.
        new File(versionPath).mkdirs();

        try {
            switch (format) {
                case "xml" -> ioFacade.exportLibraryXML(lib, version, versionPath);
                case "xlsx" -> ioFacade.exportLibraryXLSX(lib, version, versionPath);
                default -> logger.error(lib.getRef() + " couldn't be exported to " + format);
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("There was an error while exporting " + lib.getRef());
            throw new ILEException("There was an error while exporting " + lib.getRef());
        }
    }

    /***************************/
    /** COMPONENTS **/
    /***************************/
    public Collection<IRComponentDefinition> listComponents(String versionRef, String libraryRef) {
        // Returns the values view of the library's map, so later changes to the map show through
        // it.
        return getExistingLibrary(versionRef, libraryRef).getComponentDefinitions().values();
    }

    public IRComponentDefinition addComponent(String versionRef, String libraryRef, ComponentRequest request) {
        final IRLibrary lib = getExistingLibrary(versionRef, libraryRef);
        // A null description is stored as "", and the other request fields pass through as given.
        final IRComponentDefinition comp = new IRComponentDefinition(request.getRef(), request.getName(), Objects.toString(request.getDesc(), ""),
                request.getCategoryRef(), request.getVisible());
        // Without refs in the request, the component keeps whatever list its constructor set.
        if (request.getRiskPatternRefs() != null)
            comp.setRiskPatternRefs(request.getRiskPatternRefs());
        // Stored under the uuid the new element reports, since the request does not supply one.
        lib.getComponentDefinitions().put(comp.getUuid(), comp);
        return comp;
    }

    public IRComponentDefinition updateComponent(String versionRef, String libraryRef, IRComponentDefinition comp) {
        final IRLibrary lib = getExistingLibrary(versionRef, libraryRef);
        // Throws ILEException when the uuid is null or not in the library. Otherwise the stored
        // object is replaced whole, not merged, so fields left null in comp become null.
        getExisting(lib.getComponentDefinitions(), comp.getUuid(), "Component");
        lib.getComponentDefinitions().put(comp.getUuid(), comp);
        return comp;
    }

    public void deleteComponent(String versionRef, String libraryRef, IRComponentDefinition comp) {
        final IRLibrary lib = getExistingLibrary(versionRef, libraryRef);
        // The lookup only checks that the component is present. Removal is by uuid, so the other
        // fields of comp play no part.
        getExisting(lib.getComponentDefinitions(), comp.getUuid(), "Component");
        lib.getComponentDefinitions().remove(comp.getUuid());
    }

    /***************************/
    /** RISK PATTERNS **/
    /***************************/
    public Collection<IRRiskPattern> listRiskPatterns(String versionRef, String libraryRef) {
        return getExistingLibrary(versionRef, libraryRef).getRiskPatterns().values();
    }

    public IRRiskPattern addRiskPattern(String versionRef, String libraryRef, RiskPatternRequest request) {
        final IRLibrary lib = getExistingLibrary(versionRef, libraryRef);
        // As with components, a null description becomes "" and the uuid comes from the new
        // element.
        final IRRiskPattern rp = new IRRiskPattern(request.getRef(), request.getName(), Objects.toString(request.getDesc(), ""));
        lib.getRiskPatterns().put(rp.getUuid(), rp);
        return rp;
    }

    /**
     * Partial update: a null field keeps the current value. Component definitions point at risk
     * patterns by ref, so a new ref is carried to them.
     */
    public IRRiskPattern updateRiskPattern(String versionRef, String libraryRef, RiskPatternRequest request) {
        final IRLibrary lib = getExistingLibrary(versionRef, libraryRef);
        // Looked up by the request's uuid, so a null or unknown uuid throws ILEException before
        // anything changes.
        final IRRiskPattern rp = getExisting(lib.getRiskPatterns(), request.getUuid(), "Risk pattern");
        if (request.getRef() != null) {
            // This must run before setRef, because the lambda reads rp.getRef() on each call and
            // after setRef would match nothing. Example: renaming RP1 to RP2 turns [RP1, RP3] into
            // [RP2, RP3].
            for (IRComponentDefinition comp : lib.getComponentDefinitions().values()) {
                comp.getRiskPatternRefs().replaceAll(x -> x.equals(rp.getRef()) ? request.getRef() : x);
            }
            rp.setRef(request.getRef());
        }
        if (request.getName() != null)
            rp.setName(request.getName());
        if (request.getDesc() != null)
            rp.setDesc(request.getDesc());
        return rp;
    }

    /**
     * The library's relations that use the risk pattern go with it.
     */
    public void deleteRiskPattern(String versionRef, String libraryRef, IRRiskPattern rp) {
        final IRLibrary lib = getExistingLibrary(versionRef, libraryRef);
        getExisting(lib.getRiskPatterns(), rp.getUuid(), "Risk pattern");
        lib.getRiskPatterns().remove(rp.getUuid());
        // removeIf on the values view deletes the matching entries from the map itself.
        lib.getRelations().values().removeIf(x -> x.getRiskPatternUuid().equals(rp.getUuid()));
    }

    /***************************/
    /** RELATIONS **/
    /***************************/
    public Collection<IRRelation> listRelations(String versionRef, String libraryRef) {
        return getExistingLibrary(versionRef, libraryRef).getRelations().values();
    }

    /**
     * A missing part of the relation is stored as "", which marks it absent.
     */
    public IRRelation addRelation(String versionRef, String libraryRef, RelationRequest request) {
        final IRLibrary lib = getExistingLibrary(versionRef, libraryRef);
        // Example: a request without weakness or control gives a relation whose weakness, control
        // and mitigation are "". Such a mitigation counts as 0 in mitigationOf.
        final IRRelation rel = new IRRelation(Objects.toString(request.getRiskPatternUuid(), ""), Objects.toString(request.getUsecaseUuid(), ""),
                Objects.toString(request.getThreatUuid(), ""), Objects.toString(request.getWeaknessUuid(), ""),
                Objects.toString(request.getControlUuid(), ""), Objects.toString(request.getMitigation(), ""));
        lib.getRelations().put(rel.getUuid(), rel);
        return rel;
    }

    public IRRelation updateRelation(String versionRef, String libraryRef, IRRelation rel) {
        final IRLibrary lib = getExistingLibrary(versionRef, libraryRef);
        // Same rule as updateComponent: the stored relation is replaced whole.
        getExisting(lib.getRelations(), rel.getUuid(), "Relation");
        lib.getRelations().put(rel.getUuid(), rel);
        return rel;
    }

    public void deleteRelation(String versionRef, String libraryRef, IRRelation rel) {
        final IRLibrary lib = getExistingLibrary(versionRef, libraryRef);
        getExisting(lib.getRelations(), rel.getUuid(), "Relation");
        lib.getRelations().remove(rel.getUuid());
    }

    /***************************/
    /** RULE TESTS **/
    /***************************/
    /**
     * One message per fault: a rule without conditions or actions, a rule name used more than
     * once, a condition or action with an empty name or value.
     */
    public Set<String> testRules(String versionRef, String libraryRef) {
        final IRLibrary lib = getExistingLibrary(versionRef, libraryRef);
        // LinkedHashSet keeps the messages in the order found and drops repeats, so a name used
        // three times gives one duplicate message.
        final Set<String> faults = new LinkedHashSet<>();
        final Set<String> names = new HashSet<>();
        for (IRRule rule : lib.getRules()) {
            // add returns false for a name already seen, so the first use passes and only the
            // later ones are faults.
            if (!names.add(rule.getName()))
                faults.add("Rule name used more than once: " + rule.getName());
            if (rule.getConditions().isEmpty())
                faults.add("Rule " + rule.getName() + " has no condition");
            if (rule.getActions().isEmpty())
                faults.add("Rule " + rule.getName() + " has no action");
            // Positions are reported counting from 1. isEmpty treats null, empty and
            // whitespace-only text as empty.
            for (int i = 0; i < rule.getConditions().size(); i++) {
                if (isEmpty(rule.getConditions().get(i).getName()) || isEmpty(rule.getConditions().get(i).getValue()))
                    faults.add("Rule " + rule.getName() + ": condition " + (i + 1) + " has an empty name or value");
            }
            for (int i = 0; i < rule.getActions().size(); i++) {
                if (isEmpty(rule.getActions().get(i).getName()) || isEmpty(rule.getActions().get(i).getValue()))
                    faults.add("Rule " + rule.getName() + ": action " + (i + 1) + " has an empty name or value");
            }
        }
        return faults;
    }

    /***************************/
    /** SPELLCHECK **/
    /***************************/
    public List<IRSpellCheckItem> getSuggestions(String versionRef, String libraryRef) {
        // The version and library are resolved here and passed as objects, so SpellcheckService
        // works on the objects these lookups return.
        return spellcheckService.getSuggestions(dataService.getExistingVersion(versionRef), getExistingLibrary(versionRef, libraryRef));
    }

    public String getListOfNewPossibleWords(String versionRef, String libraryRef) {
        return spellcheckService.getListOfNewPossibleWords(dataService.getExistingVersion(versionRef), getExistingLibrary(versionRef, libraryRef));
    }

    public boolean fixMispelledWord(String versionRef, String libraryRef, IRSpellCheckItem item) {
        return spellcheckService.fixMispelledWord(dataService.getExistingVersion(versionRef), getExistingLibrary(versionRef, libraryRef), item);
    }

    /***************************/
    /** HELPERS **/
    /***************************/
    private IRLibrary getExistingLibrary(String versionRef, String libraryRef) {
        // Two-step lookup through DataService: first the version, then the library inside it.
        return dataService.getExistingLibrary(dataService.getExistingVersion(versionRef), libraryRef);
    }

    private static <T> T getExisting(Map<String, T> elements, String uuid, String kind) {
        // A null uuid skips the map lookup and is reported as not found, with "null" in the
        // message.
        final T element = uuid == null ? null : elements.get(uuid);
        if (element == null) {
            throw new ILEException(kind + " with UUID " + uuid + " not found");
        }
        return element;
    }

    /**
     * The ref of the element stored under uuid, or the uuid itself when there is none.
     */
    private static String refOf(Map<String, ? extends IRBaseElement> elements, String uuid) {
        // Meant for display: an element missing from the map, or a relation part stored as "",
        // shows the raw uuid or empty text instead of failing.
        final IRBaseElement element = elements.get(uuid);
        return element == null ? uuid : element.getRef();
    }

    /**
     * A mitigation that is not a whole number counts as 0.
     */
    private static int mitigationOf(String mitigation) {
        try {
            // Example: "50" gives 50, while "", "50%" and "12.5" give 0, which lowers the threat's
            // total.
            return Integer.parseInt(mitigation);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isBlank();
    }

    /**
     * The id of the node of this type, name and value, added to the graph on first use.
     */
    private static String nodeId(Graph graph, Map<List<String>, String> nodeIds, String type, String name, String value) {
        // The node is created inside computeIfAbsent, so it is added once per key. Its id uses the
        // node count at that moment, and its label reads "name: value".
        return nodeIds.computeIfAbsent(Arrays.asList(type, name, value), k -> {
            final String id = type + "-" + graph.getNodes().size();
            graph.getNodes().add(new Graph.Node(id, name + ": " + value, type, null));
            return id;
        });
    }
}
