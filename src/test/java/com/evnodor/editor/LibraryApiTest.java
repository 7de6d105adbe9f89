/*
 * Exercises the per-library endpoints under /version/{version}/{library} through MockMvc: the
 * report and update, the rules graph, export, editing of components, risk patterns and relations,
 * and the mitigation check and balance. Each test builds an ILEVersion in memory, mostly from
 * ProjectApiTest.fullVersion, makes it current with loadProjectWith, and from then on works only
 * through HTTP calls and JSON assertions. updateThenDelete holds the shared update/refuse/delete
 * sequence, and mitigationVersion, itemsByThreat and controls hold the mitigation fixture and the
 * way its report is read. Failure cases are expected to come back as a 5xx status from the call
 * helper.
 */
package com.evnodor.editor;

import com.evnodor.editor.configuration.ILEConstants;
import com.evnodor.editor.models.ILEVersion;
import com.evnodor.editor.models.IRBaseElement;
import com.evnodor.editor.models.elements.IRControl;
import com.evnodor.editor.models.elements.IRLibrary;
import com.evnodor.editor.models.elements.IRRelation;
import com.evnodor.editor.models.elements.IRRiskPattern;
import com.evnodor.editor.models.elements.IRRule;
import com.evnodor.editor.models.elements.IRRuleAction;
import com.evnodor.editor.models.elements.IRRuleCondition;
import com.evnodor.editor.models.elements.IRThreat;
import com.evnodor.editor.models.elements.IRUseCase;
import com.evnodor.editor.models.elements.IRWeakness;
import com.evnodor.editor.models.request.RelationRequest;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * Uses the request helpers and loadProjectWith inherited from ApiTestBase; each test loads a
 * project under its own ref before it calls any version endpoint.
 */
class LibraryApiTest extends ApiTestBase {

    @Test
    void reportAndUpdateOfALibrary() throws Exception {
        // fullVersion gives library "lib" exactly one risk pattern, so the report starts at
        // numRiskPatterns 1.
        ILEVersion v = ProjectApiTest.fullVersion("v1", "lib");
        loadProjectWith("libupdate", v);
        assertEquals(1, getJson("/version/v1/lib/report").get("numRiskPatterns").asInt());
        // Only name and revision are sent; the returned report must show both and still give
        // libraryFilename as "lib".
        JsonNode report = putJson("/version/v1/lib", Map.of("name", "New name", "revision", "7"));
        assertEquals("New name", report.get("libraryName").asText());
        assertEquals("7", report.get("revision").asText());
        assertEquals("lib", report.get("libraryFilename").asText());
        // Changing ref moves the library: afterwards it answers as "renamed" with the same name
        // and risk pattern, while the old ref and an unknown version both give a server error.
        assertEquals("renamed", putJson("/version/v1/lib", Map.of("ref", "renamed")).get("libraryRef").asText());
        JsonNode renamed = getJson("/version/v1/renamed/report");
        assertEquals("New name", renamed.get("libraryName").asText());
        assertEquals(1, renamed.get("numRiskPatterns").asInt());
        call(get("/version/v1/lib/report"), null, status().is5xxServerError());
        call(get("/version/none/renamed/report"), null, status().is5xxServerError());
    }

    @Test
    void rulesGraphHasOneNodePerRuleAndDistinctConditionOrAction() throws Exception {
        ILEVersion v = ProjectApiTest.fullVersion("v1", "lib");
        IRLibrary lib = v.getLibrary("lib");
        // The single rule from fullVersion is dropped so that the two rules below fully determine
        // the node and edge counts.
        lib.getRules().clear();
        IRRule first = new IRRule("first", "component", "false");
        first.getConditions().add(new IRRuleCondition("CONTAINS", "f", "db"));
        first.getActions().add(new IRRuleAction("INSERT", "RP-lib", ""));
        IRRule second = new IRRule("second", "component", "false");
        second.getConditions().add(new IRRuleCondition("CONTAINS", "g", "db"));
        second.getConditions().add(new IRRuleCondition("CONTAINS", "f", "web"));
        second.getActions().add(new IRRuleAction("INSERT", "RP-lib", ""));
        lib.getRules().addAll(List.of(first, second));
        loadProjectWith("rules", v);
        JsonNode graph = getJson("/version/v1/lib/getRulesGraph");
        assertEquals("lib", graph.get("ref").asText());
        Map<String, String> types = new HashMap<>();
        graph.get("nodes").forEach(n -> types.put(n.get("id").asText(), n.get("type").asText()));
        // Two rule nodes, two condition nodes and one action node make five: the three conditions
        // are expected to collapse into two nodes, and the identical INSERT RP-lib action of both
        // rules into one.
        assertEquals(5, graph.get("nodes").size());
        // types is keyed by node id, so a repeated id would shrink it below the node count; both
        // being 5 means the ids are distinct.
        assertEquals(5, types.size());
        assertEquals(2, types.values().stream().filter("condition"::equals).count());
        assertEquals(1, types.values().stream().filter("action"::equals).count());
        // One edge per condition and one per action of each rule: first gives 1 + 1, second gives
        // 2 + 1, five in all.
        assertEquals(5, graph.get("edges").size());
        for (JsonNode e : graph.get("edges")) {
            String from = types.get(e.get("from").asText());
            String to = types.get(e.get("to").asText());
            // An edge whose end is not a listed node makes from or to null, and the equals call
            // then fails the test with a NullPointerException.
            assertTrue(from.equals("condition") && to.equals("rule") || from.equals("rule") && to.equals("action"), e.toString());
        }
        call(get("/version/v1/none/getRulesGraph"), null, status().is5xxServerError());
    }

    @Test
    void exportWritesOnlyTheOneLibrary() throws Exception {
        ILEVersion v = ProjectApiTest.fullVersion("exp1", "lib");
        // With filename lib.xml the exports are expected as lib.xlsx and lib.xml, while the empty
        // library "other" must produce nothing.
        v.getLibrary("lib").setFilename("lib.xml");
        v.getLibraries().put("other", new IRLibrary("other"));
        loadProjectWith("export", v);
        // Exports for a version are expected in a folder named after it under OUTPUT_FOLDER.
        Path folder = Paths.get(ILEConstants.OUTPUT_FOLDER, "exp1");
        getJson("/version/exp1/lib/export/xlsx");
        getJson("/version/exp1/lib/export/xml");
        getJson("/version/exp1/lib/export/pdf");
        assertTrue(Files.size(folder.resolve("lib.xlsx")) > 0);
        assertTrue(Files.readString(folder.resolve("lib.xml")).contains("RP-lib"));
        // Exactly two entries after the three exports, so no file for library "other" appears in
        // the folder.
        assertEquals(2, folder.toFile().list().length);
        call(get("/version/exp1/none/export/xml"), null, status().is5xxServerError());
    }

    @Test
    void componentsAreAddedUpdatedAndDeleted() throws Exception {
        loadProjectWith("components", ProjectApiTest.fullVersion("v1", "lib"));
        String url = "/version/v1/lib/component";
        // The body mixes strings and a list; desc is omitted and must come back as an empty
        // string.
        ObjectNode added = (ObjectNode) postJson(url, Map.of("ref", "COMP2", "name", "Second", "categoryRef", "CAT", "visible", "true",
                "riskPatternRefs", List.of("RP-lib")));
        assertEquals("", added.get("desc").asText());
        // fullVersion already holds one component, so the list shows two after the add.
        assertEquals(2, getJson(url).size());
        // updateThenDelete removes the added component again, leaving only the original.
        updateThenDelete(url, added.put("name", "Renamed"), "\"name\":\"Renamed\"");
    }

    @Test
    void riskPatternsUpdatePartlyAndDeleteTheirRelations() throws Exception {
        ILEVersion v = ProjectApiTest.fullVersion("v1", "lib");
        // The single risk pattern of fullVersion: ref RP-lib, name "Pattern", description "desc".
        IRRiskPattern rp = v.getLibrary("lib").getRiskPatterns().values().iterator().next();
        loadProjectWith("patterns", v);
        String url = "/version/v1/lib/riskPattern";
        JsonNode added = postJson(url, Map.of("ref", "RP2", "name", "Second"));
        assertEquals("", added.get("desc").asText());
        assertEquals(2, getJson(url).size());
        // A partial update: only ref is sent, name and description keep their values, and the
        // component's riskPatternRefs is rewritten from RP-lib to RP-new because components point
        // at patterns by ref.
        JsonNode updated = putJson(url, Map.of("uuid", rp.getUuid(), "ref", "RP-new"));
        assertEquals("Pattern", updated.get("name").asText());
        assertEquals("desc", updated.get("desc").asText());
        assertEquals("[\"RP-new\"]", getJson("/version/v1/lib/component").get(0).get("riskPatternRefs").toString());
        call(put(url), Map.of("uuid", "no-such-uuid", "name", "x"), status().is5xxServerError());
        // Deleting the pattern also removes fullVersion's only relation, which pointed at its
        // uuid, so the relation list drops to 0.
        deleteJson(url, List.of(updated));
        assertEquals(1, getJson(url).size());
        assertEquals(0, getJson("/version/v1/lib/relation").size());
    }

    @Test
    void relationsAreAddedUpdatedAndDeleted() throws Exception {
        loadProjectWith("relations", ProjectApiTest.fullVersion("v1", "lib"));
        String url = "/version/v1/lib/relation";
        // Only risk pattern, use case and threat are given (arbitrary strings here); the null
        // control, IRWeakness and mitigation come back as empty strings.
        ObjectNode added = (ObjectNode) postJson(url, new RelationRequest("rp", "uc", "t", null, null, null));
        assertEquals("", added.get("weaknessUuid").asText());
        assertEquals("", added.get("mitigation").asText());
        assertEquals(2, getJson(url).size());
        // Sets a control and a mitigation on the added relation, then removes it, leaving
        // fullVersion's original relation.
        updateThenDelete(url, added.put("controlUuid", "c").put("mitigation", "50"), "\"controlUuid\":\"c\"");
        call(get("/version/none/lib/relation"), null, status().is5xxServerError());
    }

    /**
     * Stores changed, an element of the list at url, which the list then shows (shown); an
     * unknown uuid is refused on update and delete; deleting it leaves one element.
     */
    private void updateThenDelete(String url, ObjectNode changed, String shown) throws Exception {
        // The PUT answer must equal the sent node field for field, by ObjectNode equality.
        assertEquals(changed, putJson(url, changed));
        assertTrue(getJson(url).toString().contains(shown));
        // deepCopy leaves changed intact for the final delete; the copy differs only in its uuid.
        ObjectNode unknown = changed.deepCopy().put("uuid", "no-such-uuid");
        call(put(url), unknown, status().is5xxServerError());
        // Delete takes a list body; a list holding one unknown uuid is expected to fail as a
        // whole.
        call(delete(url), List.of(unknown), status().is5xxServerError());
        deleteJson(url, List.of(changed));
        assertEquals(1, getJson(url).size());
        assertFalse(getJson(url).toString().contains(shown));
    }

    /**
     * One risk pattern and use case with threats whose controls total less than 100 (T-low), 100
     * with one control under two weaknesses (T-exact), more than 100 with three controls (T-high),
     * and an orphaned control with no weakness (T-orphan).
     */
    private static ILEVersion mitigationVersion() {
        ILEVersion v = new ILEVersion("v1");
        IRLibrary lib = new IRLibrary("lib");
        IRRiskPattern rp = new IRRiskPattern("RP", "Pattern", "");
        IRUseCase uc = new IRUseCase("UC", "Use case", "");
        lib.getRiskPatterns().put(rp.getUuid(), rp);
        v.getUsecases().put(uc.getUuid(), uc);
        v.getLibraries().put("lib", lib);
        IRWeakness w1 = add(v.getWeaknesses(), new IRWeakness("W1", "", ""));
        IRWeakness w2 = add(v.getWeaknesses(), new IRWeakness("W2", "", ""));
        Map<String, IRControl> c = new HashMap<>();
        for (String ref : new String[] {"C1", "C2", "C3"}) {
            c.put(ref, add(v.getControls(), new IRControl(ref, ref)));
        }
        // Each row is threat ref, IRWeakness, control ref, mitigation. Totals: T-low 30 + 40 = 70;
        // T-exact has C1 at 60 under both w1 and w2 but C1 counts once, 60 + 40 = 100; T-high 3 ×
        // 50 = 150; T-orphan has no IRWeakness; T-none has no control and an empty mitigation.
        Object[][] rows = {{"T-low", w1, "C1", "30"}, {"T-low", w1, "C2", "40"}, {"T-exact", w1, "C1", "60"}, {"T-exact", w2, "C1", "60"},
                {"T-exact", w2, "C2", "40"}, {"T-high", w1, "C3", "50"}, {"T-high", w1, "C2", "50"}, {"T-high", w2, "C1", "50"},
                {"T-orphan", null, "C1", "50"}, {"T-none", w1, null, ""}};
        Map<String, IRThreat> threats = new HashMap<>();
        for (Object[] row : rows) {
            // computeIfAbsent creates each threat once although rows repeat its ref; the ref also
            // serves as its name.
            IRThreat t = threats.computeIfAbsent((String) row[0], ref -> add(v.getThreats(), new IRThreat(ref, ref, "")));
            // A null IRWeakness or control becomes an empty string in the relation, the form used
            // for an unset link.
            String w = row[1] == null ? "" : ((IRWeakness) row[1]).getUuid();
            String control = row[2] == null ? "" : c.get(row[2]).getUuid();
            IRRelation r = new IRRelation(rp.getUuid(), uc.getUuid(), t.getUuid(), w, control, (String) row[3]);
            lib.getRelations().put(r.getUuid(), r);
        }
        return v;
    }

    /**
     * Registers the element under its uuid and returns it, so creation and registration fit in one
     * expression.
     */
    private static <T extends IRBaseElement> T add(Map<String, T> map, T element) {
        map.put(element.getUuid(), element);
        return element;
    }

    /**
     * The fixture holds one risk pattern, so the report must list exactly that one; its threat
     * items are then keyed by threatRef, a later item with the same ref replacing an earlier one.
     */
    private static Map<String, JsonNode> itemsByThreat(JsonNode report) {
        assertEquals(1, report.get("riskPatterns").size());
        assertEquals("RP", report.get("riskPatterns").get(0).get("ref").asText());
        Map<String, JsonNode> items = new HashMap<>();
        report.get("riskPatterns").get(0).get("threats").forEach(t -> items.put(t.get("threatRef").asText(), t));
        return items;
    }

    /**
     * Joins "ref=mitigation" pairs with spaces in the order the endpoint lists them and trims the
     * trailing space, giving for example "C1=60 C2=40".
     */
    private static String controls(JsonNode item) {
        StringBuilder s = new StringBuilder();
        item.get("controls").forEach(c -> s.append(c.get("ref").asText()).append('=').append(c.get("mitigation").asText()).append(' '));
        return s.toString().trim();
    }

    @Test
    void mitigationCheckFlagsThreatsNotTotalling100() throws Exception {
        loadProjectWith("mitigation", mitigationVersion());
        Map<String, JsonNode> items = itemsByThreat(getJson("/version/v1/lib/checkMitigation"));
        // One item per threat: T-low, T-exact, T-high, T-orphan and T-none.
        assertEquals(5, items.size());
        assertEquals("UC", items.get("T-low").get("usecaseRef").asText());
        assertEquals("70", items.get("T-low").get("total").asText());
        // T-exact totals 100, not 160, because C1's 60 appears in two relations but counts once;
        // all three of its relations are still listed.
        assertEquals("100", items.get("T-exact").get("total").asText());
        assertEquals("C1=60 C2=40", controls(items.get("T-exact")));
        assertEquals(3, items.get("T-exact").get("relations").size());
        assertEquals("150", items.get("T-high").get("total").asText());
        assertEquals("C1=50", controls(items.get("T-orphan")));
        // T-none's only relation has no control and no mitigation, so its total is 0.
        assertEquals("0", items.get("T-none").get("total").asText());
        Set<String> errors = new HashSet<>();
        items.forEach((t, item) -> {
            if (item.get("error").asBoolean()) {
                errors.add(t);
                // The message of each flagged item must name its threat ref.
                assertTrue(item.get("message").asText().contains(t));
            }
        });
        // T-exact, at 100, and T-none, which has no control, are not flagged; T-low (70), T-high
        // (150) and T-orphan are.
        assertEquals(Set.of("T-low", "T-high", "T-orphan"), errors);
        call(get("/version/v1/none/checkMitigation"), null, status().is5xxServerError());
    }

    @Test
    void balanceSharesOneHundredAmongTheControls() throws Exception {
        loadProjectWith("balance", mitigationVersion());
        Map<String, JsonNode> items = itemsByThreat(getJson("/version/v1/lib/balanceMitigation"));
        // After balancing no threat item may remain in error.
        items.values().forEach(item -> assertFalse(item.get("error").asBoolean(), item.toString()));
        // T-low's two controls share 100 evenly: 100 / 2 = 50 each.
        assertEquals("C1=50 C2=50", controls(items.get("T-low")));
        // T-exact already totals 100 and keeps its 60/40 split.
        assertEquals("C1=60 C2=40", controls(items.get("T-exact")));
        // 100 / 3 is 33 with 1 left over, and the spare point lands on C1: 34 + 33 + 33 = 100.
        assertEquals("C1=34 C2=33 C3=33", controls(items.get("T-high")));
        // T-orphan's single control takes the full 100.
        assertEquals("C1=100", controls(items.get("T-orphan")));
        String relations = getJson("/version/v1/lib/relation").toString();
        // The balance is stored in the relations: the old 30 of T-low is gone, and 60 appears
        // exactly twice, the two T-exact relations of C1.
        assertFalse(relations.contains("\"mitigation\":\"30\""));
        assertEquals(2, relations.split("\"mitigation\":\"60\"").length - 1);
        call(get("/version/none/lib/balanceMitigation"), null, status().is5xxServerError());
    }
}
