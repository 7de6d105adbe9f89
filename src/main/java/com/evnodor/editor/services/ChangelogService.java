package com.evnodor.editor.services;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.evnodor.editor.configuration.PropertiesManager;
import com.evnodor.editor.exceptions.ILEException;
import com.evnodor.editor.models.ILEVersion;
import com.evnodor.editor.models.IRBaseElement;
import com.evnodor.editor.models.elements.IRComponentDefinition;
import com.evnodor.editor.models.elements.IRControlItem;
import com.evnodor.editor.models.elements.IRExtendedRelation;
import com.evnodor.editor.models.elements.IRLibrary;
import com.evnodor.editor.models.elements.IRRelation;
import com.evnodor.editor.models.elements.IRRiskPattern;
import com.evnodor.editor.models.elements.IRRiskPatternItem;
import com.evnodor.editor.models.elements.IRThreatItem;
import com.evnodor.editor.models.elements.IRUseCaseItem;
import com.evnodor.editor.models.elements.IRWeaknessItem;
import com.evnodor.editor.models.graph.ChangelogReport;
import com.evnodor.editor.models.graph.Graph;
import com.evnodor.editor.models.graph.GraphList;
import com.evnodor.editor.models.graph.LibrarySummariesResponse;
import com.evnodor.editor.models.request.ChangelogRequest;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import lombok.RequiredArgsConstructor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;
import org.springframework.stereotype.Service;

/**
 * Compares two libraries or two versions: the first of the request is the old side, the second
 * the new one. Elements are matched by ref, relations by the refs of their five members.
 */
@Service
@RequiredArgsConstructor
public class ChangelogService {

    private static final Logger logger = LogManager.getLogger(ChangelogService.class);
    private static final ObjectMapper mapper = new ObjectMapper();
    private static final String ADDED = "added";
    private static final String DELETED = "deleted";
    private static final String MODIFIED = "modified";
    private static final String UNCHANGED = "unchanged";

    private final DataService dataService;

    private ChangelogRequest request;

    /**
     * An element of one side of a graph: content is what is compared (the element without its
     * uuid); mitigations, of a control's relations, are kept only when mitigation values are shown.
     */
    private record Item(String type, String ref, JsonNode content, Set<String> mitigations) {
    }

    /**
     * The nodes (by id) and edges of one side of a library graph.
     */
    private static class Side {
        private final Map<String, Item> nodes = new LinkedHashMap<>();
        private final Set<Graph.Edge> edges = new LinkedHashSet<>();
    }

    public void setChangelogItems(ChangelogRequest changelogRequest) {
        this.request = changelogRequest;
    }

    public Graph getLibraryChanges() {
        final ILEVersion oldVersion = dataService.getExistingVersion(request.getFirstVersion());
        final ILEVersion newVersion = dataService.getExistingVersion(request.getSecondVersion());
        return graph(request.getSecondLibrary(), oldVersion, dataService.getExistingLibrary(oldVersion, request.getFirstLibrary()), newVersion,
                dataService.getExistingLibrary(newVersion, request.getSecondLibrary()));
    }

    public GraphList getVersionChanges() {
        final GraphList graphs = new GraphList();
        graphs.getGraphs().addAll(libraryGraphs().values());
        return graphs;
    }

    public LibrarySummariesResponse getLibrarySummaries() {
        final LibrarySummariesResponse response = new LibrarySummariesResponse();
        for (Map.Entry<String, Graph> g : libraryGraphs().entrySet()) {
            final Map<String, Map<String, Set<String>>> changes = changes(g.getValue());
            response.getSummaries().add(new LibrarySummariesResponse.LibrarySummary(g.getKey(), libraryStatus(g.getValue(), changes),
                    count(changes.get(ADDED)), count(changes.get(DELETED)), count(changes.get(MODIFIED))));
        }
        return response;
    }

    /**
     * The library may be in one version only; in neither, it is refused.
     */
    public Graph getLibrarySpecificChanges(String libraryRef) {
        final ILEVersion oldVersion = dataService.getExistingVersion(request.getFirstVersion());
        final ILEVersion newVersion = dataService.getExistingVersion(request.getSecondVersion());
        if (oldVersion.getLibrary(libraryRef) == null && newVersion.getLibrary(libraryRef) == null) {
            throw new ILEException("Library not found: " + libraryRef);
        }
        return graph(libraryRef, oldVersion, oldVersion.getLibrary(libraryRef), newVersion, newVersion.getLibrary(libraryRef));
    }

    /**
     * {"<library ref>": {"status": ..., "added": {"<kind>": [refs]}, "deleted": {...}, "modified": {...}}}
     */
    public String createChangelogBetweenVersionsSimple() {
        final JSONObject result = new JSONObject();
        for (Map.Entry<String, Graph> g : libraryGraphs().entrySet()) {
            final Map<String, Map<String, Set<String>>> changes = changes(g.getValue());
            result.put(g.getKey(), new JSONObject(changes).put("status", libraryStatus(g.getValue(), changes)));
        }
        return result.toString();
    }

    /**
     * Relations of each library ref of either version, matched by the refs of their members. A
     * relation in both versions is modified only when mitigation values are shown and its
     * mitigation changed; its mitigation then reads "old -> new".
     */
    public ChangelogReport generateRelationsChangelog() {
        final ILEVersion oldVersion = dataService.getExistingVersion(request.getFirstVersion());
        final ILEVersion newVersion = dataService.getExistingVersion(request.getSecondVersion());
        final boolean showMitigation = showMitigation();
        final ChangelogReport report = new ChangelogReport();
        for (String libraryRef : libraryRefs(oldVersion, newVersion)) {
            final Map<IRExtendedRelation, String> oldRelations = relations(libraryRef, oldVersion);
            final Map<IRExtendedRelation, String> newRelations = relations(libraryRef, newVersion);
            for (Map.Entry<IRExtendedRelation, String> r : newRelations.entrySet()) {
                final String oldMitigation = oldRelations.get(r.getKey());
                if (!oldRelations.containsKey(r.getKey())) {
                    report.getAdded().add(withMitigation(r.getKey(), showMitigation ? r.getValue() : null));
                } else if (showMitigation && !Objects.equals(oldMitigation, r.getValue())) {
                    report.getModified().add(withMitigation(r.getKey(), oldMitigation + " -> " + r.getValue()));
                }
            }
            oldRelations.entrySet().stream().filter(r -> !newRelations.containsKey(r.getKey()))
                    .forEach(r -> report.getDeleted().add(withMitigation(r.getKey(), showMitigation ? r.getValue() : null)));
        }
        return report;
    }

    /***********************************/
    /** GRAPHS **/
    /***********************************/

    /**
     * The graph of each library ref of either version of the request, by ref.
     */
    private Map<String, Graph> libraryGraphs() {
        final ILEVersion oldVersion = dataService.getExistingVersion(request.getFirstVersion());
        final ILEVersion newVersion = dataService.getExistingVersion(request.getSecondVersion());
        final Map<String, Graph> graphs = new TreeMap<>();
        for (String libraryRef : libraryRefs(oldVersion, newVersion)) {
            graphs.put(libraryRef, graph(libraryRef, oldVersion, oldVersion.getLibrary(libraryRef), newVersion, newVersion.getLibrary(libraryRef)));
        }
        return graphs;
    }

    /**
     * Joins both sides: a node only new is added, only old deleted, in both modified when its
     * content or mitigation differs, else unchanged. Edges of either side are kept.
     */
    private Graph graph(String ref, ILEVersion oldVersion, IRLibrary oldLibrary, ILEVersion newVersion, IRLibrary newLibrary) {
        logger.info("Changelog of library " + ref + " between " + oldVersion.getVersion() + " and " + newVersion.getVersion());
        final boolean showMitigation = showMitigation();
        final Side oldSide = side(oldVersion, oldLibrary, showMitigation);
        final Side newSide = side(newVersion, newLibrary, showMitigation);
        final Set<String> ids = new LinkedHashSet<>(oldSide.nodes.keySet());
        ids.addAll(newSide.nodes.keySet());
        final Graph graph = new Graph(ref);
        for (String id : ids) {
            final Item o = oldSide.nodes.get(id);
            final Item n = newSide.nodes.get(id);
            final Item item = n != null ? n : o;
            final boolean sameMitigation = o == null || n == null || o.mitigations().equals(n.mitigations());
            final String status = o == null ? ADDED : n == null ? DELETED
                    : Objects.equals(o.content(), n.content()) && sameMitigation ? UNCHANGED : MODIFIED;
            final String mitigation = sameMitigation ? String.join(", ", item.mitigations())
                    : String.join(", ", o.mitigations()) + " -> " + String.join(", ", n.mitigations());
            graph.getNodes().add(new Graph.Node(id, mitigation.isEmpty() ? item.ref() : item.ref() + " (" + mitigation + ")", item.type(), status));
        }
        final Set<Graph.Edge> edges = new LinkedHashSet<>(oldSide.edges);
        edges.addAll(newSide.edges);
        graph.getEdges().addAll(edges);
        return graph;
    }

    /**
     * One side of a library graph: the library node "library" links each component definition
     * and risk pattern, a component its risk patterns, and each risk pattern the relation tree
     * below it. A node's id is "type:ref", so an element used by several relations is one node.
     */
    private Side side(ILEVersion version, IRLibrary library, boolean showMitigation) {
        final Side side = new Side();
        if (library == null) {
            return side;
        }
        side.nodes.put("library", new Item("library", library.getRef(), content(library, "riskPatterns", "componentDefinitions", "relations"), new TreeSet<>()));
        for (IRComponentDefinition comp : library.getComponentDefinitions().values()) {
            final String id = add(side, "library", "component", comp, comp.getRef(), null);
            library.getRiskPatterns().values().stream().filter(rp -> comp.getRiskPatternRefs().contains(rp.getRef()))
                    .forEach(rp -> side.edges.add(new Graph.Edge(id, "riskPattern:" + rp.getRef())));
        }
        for (IRRiskPattern rp : library.getRiskPatterns().values()) {
            add(side, "library", "riskPattern", rp, rp.getRef(), null);
        }
        for (IRRiskPatternItem rpItem : dataService.getRelationsInTree(library).values()) {
            final String rpId = add(side, "library", "riskPattern", library.getRiskPatterns().get(rpItem.getRef()),
                    ref(library.getRiskPatterns(), rpItem.getRef()), null);
            for (IRUseCaseItem uc : rpItem.getUsecases().values()) {
                final String ucId = add(side, rpId, "usecase", version.getUsecases(), uc.getRef(), null);
                for (IRThreatItem t : uc.getThreats().values()) {
                    final String tId = add(side, ucId, "threat", version.getThreats(), t.getRef(), null);
                    for (IRWeaknessItem w : t.getWeaknesses().values()) {
                        final String wId = add(side, tId, "weakness", version.getWeaknesses(), w.getRef(), null);
                        for (IRControlItem c : w.getControls().values()) {
                            add(side, wId, "control", version.getControls(), c.getRef(), showMitigation ? c.getMitigation() : null);
                        }
                    }
                    for (IRControlItem c : t.getOrphanedControls().values()) {
                        add(side, tId, "control", version.getControls(), c.getRef(), showMitigation ? c.getMitigation() : null);
                    }
                }
            }
        }
        return side;
    }

    /**
     * Adds the element of that uuid under parentId; an element the version lacks shows its uuid.
     */
    private static String add(Side side, String parentId, String type, Map<String, ? extends IRBaseElement> elements, String uuid, String mitigation) {
        return add(side, parentId, type, elements.get(uuid), ref(elements, uuid), mitigation);
    }

    /**
     * Adds the node "type:ref", once, with the mitigation if any, and its edge from parentId;
     * answers its id.
     */
    private static String add(Side side, String parentId, String type, IRBaseElement element, String ref, String mitigation) {
        final String id = type + ":" + ref;
        final Item item = side.nodes.computeIfAbsent(id, k -> new Item(type, ref, content(element), new TreeSet<>()));
        if (mitigation != null) {
            item.mitigations().add(mitigation);
        }
        side.edges.add(new Graph.Edge(parentId, id));
        return id;
    }

    /**
     * The changed nodes other than the library node: by status, by kind, their labels.
     */
    private static Map<String, Map<String, Set<String>>> changes(Graph graph) {
        final Map<String, Map<String, Set<String>>> changes = new LinkedHashMap<>();
        for (String status : List.of(ADDED, DELETED, MODIFIED)) {
            changes.put(status, new TreeMap<>());
        }
        graph.getNodes().stream().filter(n -> !"library".equals(n.getType()) && changes.containsKey(n.getStatus()))
                .forEach(n -> changes.get(n.getStatus()).computeIfAbsent(n.getType(), k -> new TreeSet<>()).add(n.getLabel()));
        return changes;
    }

    /**
     * Added or deleted as the library node is, else modified when it or any element changed.
     */
    private static String libraryStatus(Graph graph, Map<String, Map<String, Set<String>>> changes) {
        final String status = graph.getNodes().stream().filter(n -> "library".equals(n.getType())).findFirst().map(Graph.Node::getStatus).orElse(UNCHANGED);
        if (!UNCHANGED.equals(status)) {
            return status;
        }
        return changes.values().stream().allMatch(Map::isEmpty) ? UNCHANGED : MODIFIED;
    }

    private static int count(Map<String, Set<String>> kinds) {
        return kinds.values().stream().mapToInt(Set::size).sum();
    }

    /***********************************/
    /** HELPERS **/
    /***********************************/

    /**
     * The relations of the library of that ref in the version as refs, without mitigation, each
     * with its mitigation; none when the version lacks the library.
     */
    private static Map<IRExtendedRelation, String> relations(String libraryRef, ILEVersion version) {
        final Map<IRExtendedRelation, String> relations = new LinkedHashMap<>();
        final IRLibrary library = version.getLibrary(libraryRef);
        if (library == null) {
            return relations;
        }
        for (IRRelation r : library.getRelations().values()) {
            relations.put(new IRExtendedRelation(libraryRef, ref(library.getRiskPatterns(), r.getRiskPatternUuid()), ref(version.getUsecases(), r.getUsecaseUuid()),
                    ref(version.getThreats(), r.getThreatUuid()), ref(version.getWeaknesses(), r.getWeaknessUuid()), ref(version.getControls(), r.getControlUuid()), null),
                    r.getMitigation());
        }
        return relations;
    }

    private static IRExtendedRelation withMitigation(IRExtendedRelation r, String mitigation) {
        return new IRExtendedRelation(r.getLibraryRef(), r.getRiskPatternRef(), r.getUsecaseRef(), r.getThreatRef(), r.getWeaknessRef(), r.getControlRef(), mitigation);
    }

    /**
     * The ref of the element of that uuid, or the uuid itself ("" for an absent member).
     */
    private static String ref(Map<String, ? extends IRBaseElement> elements, String uuid) {
        final IRBaseElement element = elements.get(uuid);
        return element != null ? element.getRef() : uuid;
    }

    /**
     * The element as JSON without its uuid, its test's uuid and the ignored fields; null for no
     * element.
     */
    private static JsonNode content(Object element, String... ignored) {
        if (element == null) {
            return null;
        }
        final ObjectNode node = mapper.valueToTree(element);
        node.remove("uuid");
        if (node.get("test") instanceof ObjectNode test) {
            test.remove("uuid");
        }
        node.remove(Arrays.asList(ignored));
        return node;
    }

    private static Set<String> libraryRefs(ILEVersion oldVersion, ILEVersion newVersion) {
        final Set<String> refs = new TreeSet<>(oldVersion.getLibraries().keySet());
        refs.addAll(newVersion.getLibraries().keySet());
        return refs;
    }

    private static boolean showMitigation() {
        return Boolean.parseBoolean(PropertiesManager.getProperty("show-mitigation-values-on-changelog"));
    }


}
