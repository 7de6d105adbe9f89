/*
 * Exercises the changelog routes under /project/diff through the API, all on the pair of versions
 * that loadTwoVersions builds. The library graph, version graphs, summaries, simple list and
 * relation report are each checked against the same three threat changes. Two tests flip the
 * show-mitigation-values-on-changelog setting to see the mitigation change 100 -> 50 hidden or
 * shown. The last one checks that an unknown version is refused on every version route.
 */
package com.evnodor.editor;

import com.evnodor.editor.models.ILEVersion;
import com.evnodor.editor.models.elements.IRLibrary;
import com.evnodor.editor.models.elements.IRRelation;
import com.evnodor.editor.models.elements.IRThreat;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;
import java.util.TreeMap;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

class ChangelogApiTest extends ApiTestBase {

    /**
     * Request body for the version-level routes; the library-level routes send their own maps with
     * library keys.
     */
    private static final Map<String, String> VERSIONS = Map.of("firstVersion", "v1", "secondVersion", "v2");

    /**
     * v1 holds library lib (ProjectApiTest.fullVersion) plus threat T2 and its relation; v2 is a
     * copy without them, with threat T1 renamed, the mitigation of T1's relation 100 -> 50, threat
     * T3 and its relation added, and an added empty library "extra".
     */
    private void loadTwoVersions() throws Exception {
        ILEVersion v1 = ProjectApiTest.fullVersion("v1", "lib");
        IRLibrary lib = v1.getLibrary("lib");
        // r1 is the relation from RP-lib through UC1, T1 and W1 to C1 with mitigation 100, as the
        // graph and relation report checks show.
        IRRelation r1 = lib.getRelations().values().iterator().next();
        IRThreat t2 = new IRThreat("T2", "Gone", "");
        // T2's relation hangs off the same risk pattern and use case with no weakness or control,
        // so the graph draws T2 straight under UC1.
        IRRelation r2 = new IRRelation(r1.getRiskPatternUuid(), r1.getUsecaseUuid(), t2.getUuid(), "", "", "");
        v1.getThreats().put(t2.getUuid(), t2);
        lib.getRelations().put(r2.getUuid(), r2);

        ILEVersion v2 = json.convertValue(v1, ILEVersion.class);
        v2.setVersion("v2");
        IRLibrary lib2 = v2.getLibrary("lib");
        // Dropping T2 and its relation from v2 makes T2 the one deleted element; T3 with its
        // relation, added below, is the one added.
        v2.getThreats().remove(t2.getUuid());
        lib2.getRelations().remove(r2.getUuid());
        v2.getThreats().get(r1.getThreatUuid()).setName("Renamed");
        lib2.getRelations().get(r1.getUuid()).setMitigation("50");
        // A test's own uuid is no content: an XLSX round trip gives tests new ones
        v2.getControls().get(r1.getControlUuid()).getTest().setUuid("new-test-uuid");
        IRThreat t3 = new IRThreat("T3", "New", "");
        IRRelation r3 = new IRRelation(r1.getRiskPatternUuid(), r1.getUsecaseUuid(), t3.getUuid(), "", "", "");
        v2.getThreats().put(t3.getUuid(), t3);
        lib2.getRelations().put(r3.getUuid(), r3);
        // extra exists only in v2, so it shows as an added library and cannot be found in v1.
        v2.getLibraries().put("extra", new IRLibrary("extra"));

        loadProjectWith("changes", v1, v2);
    }

    private static JsonNode node(JsonNode graph, String id) {
        // orElseThrow fails the test when no node has that id.
        return StreamSupport.stream(graph.get("nodes").spliterator(), false).filter(n -> n.get("id").asText().equals(id)).findFirst().orElseThrow();
    }

    private static String statusOf(JsonNode graph, String id) {
        return node(graph, id).get("status").asText();
    }

    /**
     * The library graph of lib in v1 against v2, with mitigation values hidden.
     */
    private static void assertLibGraph(JsonNode graph) {
        assertEquals("lib", graph.get("ref").asText());
        assertEquals("unchanged", statusOf(graph, "library"));
        assertEquals("unchanged", statusOf(graph, "component:COMP-lib"));
        assertEquals("unchanged", statusOf(graph, "riskPattern:RP-lib"));
        assertEquals("unchanged", statusOf(graph, "usecase:UC1"));
        assertEquals("modified", statusOf(graph, "threat:T1"));
        assertEquals("deleted", statusOf(graph, "threat:T2"));
        assertEquals("added", statusOf(graph, "threat:T3"));
        assertEquals("unchanged", statusOf(graph, "control:C1"));
        assertEquals("C1", node(graph, "control:C1").get("label").asText());
        // The edge checks match serialized JSON text, so they rely on each edge serializing as
        // exactly from then to.
        String edges = graph.get("edges").toString();
        // T2 is still drawn under UC1 though v2 drops it: the graph spans both versions.
        for (String edge : new String[] {"library\",\"to\":\"component:COMP-lib", "component:COMP-lib\",\"to\":\"riskPattern:RP-lib",
                "riskPattern:RP-lib\",\"to\":\"usecase:UC1", "usecase:UC1\",\"to\":\"threat:T2", "usecase:UC1\",\"to\":\"threat:T3",
                "threat:T1\",\"to\":\"weakness:W1", "weakness:W1\",\"to\":\"control:C1"}) {
            assertTrue(edges.contains("{\"from\":\"" + edge + "\"}"), edge + " in " + edges);
        }
    }

    @Test
    void libraryGraphMarksEachElementByRef() throws Exception {
        loadTwoVersions();
        JsonNode graph = postJson("/project/diff/libraries", Map.of("firstVersion", "v1", "firstLibrary", "lib", "secondVersion", "v2", "secondLibrary", "lib"));
        assertLibGraph(graph);
        // Nine nodes: library, component, risk pattern, UC1, T1, T2, T3, W1 and C1.
        assertEquals(9, graph.get("nodes").size());
        // extra exists only in v2, so looking it up as the first library in v1 ends in a server
        // error.
        call(post("/project/diff/libraries"), Map.of("firstVersion", "v1", "firstLibrary", "extra", "secondVersion", "v2", "secondLibrary", "lib"),
                status().is5xxServerError());
    }

    @Test
    void versionGraphsHoldEveryLibraryOfEitherVersion() throws Exception {
        loadTwoVersions();
        JsonNode graphs = postJson("/project/diff/versions", VERSIONS).get("graphs");
        assertEquals(2, graphs.size());
        // extra comes before lib in the list; being absent from v1, it is marked added.
        assertEquals("extra", graphs.get(0).get("ref").asText());
        assertEquals("added", statusOf(graphs.get(0), "library"));
        assertLibGraph(graphs.get(1));
    }

    @Test
    void summariesCountChangedElementsPerLibrary() throws Exception {
        loadTwoVersions();
        JsonNode summaries = postJson("/project/diff/versions/summaries", VERSIONS).get("summaries");
        assertEquals("{\"libraryRef\":\"extra\",\"status\":\"added\",\"added\":0,\"deleted\":0,\"modified\":0}", summaries.get(0).toString());
        // lib counts T3 added, T2 deleted and T1 modified; C1's mitigation change is not counted
        // while values are hidden, which mitigationShownListsItsChange restores on exit.
        assertEquals("{\"libraryRef\":\"lib\",\"status\":\"modified\",\"added\":1,\"deleted\":1,\"modified\":1}", summaries.get(1).toString());
    }

    @Test
    void specificLibraryIsComparedBetweenTheVersions() throws Exception {
        loadTwoVersions();
        assertLibGraph(postJson("/project/diff/versions/library", Map.of("firstVersion", "v1", "secondVersion", "v2", "libraryRef", "lib")));
        call(post("/project/diff/versions/library"), Map.of("firstVersion", "v1", "secondVersion", "v2", "libraryRef", "none"),
                status().is5xxServerError());
    }

    @Test
    void simpleChangelogListsRefsByKind() throws Exception {
        loadTwoVersions();
        JsonNode simple = postJson("/project/diff/versions/simple", VERSIONS);
        assertEquals("{\"added\":{\"threat\":[\"T3\"]},\"deleted\":{\"threat\":[\"T2\"]},\"modified\":{\"threat\":[\"T1\"]},\"status\":\"modified\"}",
                json.writeValueAsString(new TreeMap<>(json.convertValue(simple.get("lib"), Map.class))));
        assertEquals("added", simple.get("extra").get("status").asText());
    }

    @Test
    void mitigationHiddenLeavesValuesAndTheirChangesOut() throws Exception {
        // Set first so this test does not depend on the value another test left in the config
        // file.
        setProperty("show-mitigation-values-on-changelog", "false");
        loadTwoVersions();
        JsonNode report = postJson("/project/diff/versions/relations", VERSIONS);
        // T3's relation has no weakness or control, giving empty refs; with values hidden its
        // mitigation is null, not an empty string.
        assertEquals("[{\"libraryRef\":\"lib\",\"riskPatternRef\":\"RP-lib\",\"usecaseRef\":\"UC1\",\"threatRef\":\"T3\",\"weaknessRef\":\"\",\"controlRef\":\"\",\"mitigation\":null}]",
                report.get("added").toString());
        assertEquals("T2", report.get("deleted").get(0).get("threatRef").asText());
        assertEquals(1, report.get("deleted").size());
        // The mitigation change on r1 is the only relation change, and it is left out while values
        // are hidden.
        assertEquals(0, report.get("modified").size());
    }

    @Test
    void mitigationShownListsItsChange() throws Exception {
        setProperty("show-mitigation-values-on-changelog", "true");
        // The finally block sets the value back to false so later tests in this JVM see hidden
        // values again.
        try {
            loadTwoVersions();
            JsonNode report = postJson("/project/diff/versions/relations", VERSIONS);
            assertEquals("[{\"libraryRef\":\"lib\",\"riskPatternRef\":\"RP-lib\",\"usecaseRef\":\"UC1\",\"threatRef\":\"T1\",\"weaknessRef\":\"W1\",\"controlRef\":\"C1\","
                    + "\"mitigation\":\"100 -> 50\"}]", report.get("modified").toString());
            // Shown, the added relation's mitigation is its own empty string, not null.
            assertEquals("", report.get("added").get(0).get("mitigation").asText());
            JsonNode graph = postJson("/project/diff/versions/library", Map.of("firstVersion", "v1", "secondVersion", "v2", "libraryRef", "lib"));
            assertEquals("modified", statusOf(graph, "control:C1"));
            // The control label carries the old and new mitigation of the relation that ends at
            // it.
            assertEquals("C1 (100 -> 50)", node(graph, "control:C1").get("label").asText());
            // Shown, the mitigation change makes C1 modified too, raising lib's modified count
            // from 1 to 2.
            assertEquals(2, postJson("/project/diff/versions/summaries", VERSIONS).get("summaries").get(1).get("modified").asInt());
        } finally {
            setProperty("show-mitigation-values-on-changelog", "false");
        }
    }

    @Test
    void unknownVersionIsRefused() throws Exception {
        loadTwoVersions();
        // The empty suffix stands for the graphs route itself; v9 names no version of the project.
        for (String route : new String[] {"", "/summaries", "/simple", "/relations"}) {
            call(post("/project/diff/versions" + route), Map.of("firstVersion", "v1", "secondVersion", "v9"), status().is5xxServerError());
        }
    }
}
