/*
 * Covers the endpoints of a single version under /version/v1: fetching, saving, listing and
 * reporting it, ASCII normalisation of texts, relation-based suggestions, removing unused
 * elements, libraries, references, categories, standards, and adding, updating and deleting
 * controls, IRWeakness entries, use cases and threats. Most tests start from load, which makes
 * fullVersion("v1", "lib") current, so counts are read against its one element per kind. first,
 * texts and item keep fixture lookups, order-free comparison of JSON lists, and link request
 * bodies short.
 */
package com.evnodor.editor;

import com.evnodor.editor.configuration.ILEConstants;
import com.evnodor.editor.models.ILEVersion;
import com.evnodor.editor.models.elements.IRCategoryComponent;
import com.evnodor.editor.models.elements.IRControl;
import com.evnodor.editor.models.elements.IRReference;
import com.evnodor.editor.models.elements.IRStandard;
import com.evnodor.editor.models.elements.IRSupportedStandard;
import com.evnodor.editor.models.elements.IRThreat;
import com.evnodor.editor.models.elements.IRUseCase;
import com.evnodor.editor.models.elements.IRWeakness;
import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

class VersionApiTest extends ApiTestBase {

    /**
     * Base path of version v1, which every test loads.
     */
    private static final String V = "/version/v1";

    /**
     * Makes a project holding ProjectApiTest.fullVersion("v1", "lib") current and returns that version.
     */
    private ILEVersion load(String project) throws Exception {
        ILEVersion v = ProjectApiTest.fullVersion("v1", "lib");
        loadProjectWith(project, v);
        return v;
    }

    /**
     * Returns an arbitrary element; used on fullVersion maps, which hold one element each.
     */
    private static <T> T first(Map<String, T> map) {
        return map.values().iterator().next();
    }

    /**
     * Collects the text of each node, or of its named field, into a TreeSet so comparisons ignore
     * JSON order and repeated values.
     */
    private static Set<String> texts(JsonNode node, String field) {
        Set<String> values = new TreeSet<>();
        node.forEach(x -> values.add(field == null ? x.asText() : x.get(field).asText()));
        return values;
    }

    /**
     * Body for the link endpoints: item uuid, item type (CONTROL, CONTROL_TEST, THREAT or
     * WEAKNESS_TEST) and one entry whose key, referenceUuid or standardUuid, differs by endpoint.
     */
    private static Map<String, String> item(String itemUuid, String type, String key, String uuid) {
        Map<String, String> body = new HashMap<>(Map.of("itemUuid", itemUuid, "itemType", type));
        body.put(key, uuid);
        return body;
    }

    @Test
    void versionIsFetchedSavedListedReportedAndMadeAscii() throws Exception {
        load("vjobs");
        assertEquals(1, getJson(V).get("libraries").size());
        getJson(V + "/save");
        // The version is saved as v1.irius under VERSIONS_FOLDER.
        assertTrue(Files.exists(Paths.get(ILEConstants.VERSIONS_FOLDER, "v1.irius")));
        assertTrue(texts(getJson("/version/list"), null).contains("v1"));
        JsonNode report = getJson(V + "/report");
        assertEquals(1, report.get("numThreats").asInt());
        assertEquals("lib", report.get("libraryReport").get(0).get("libraryRef").asText());
        // Name and description hold a zero-width space, curly quotes, an en dash, a curly
        // apostrophe, a no-break space and a euro sign.
        String uuid = postJson(V + "/threat", Map.of("ref", "T2", "name", "\u200b\u201cquoted\u201d \u2013 name", "desc", "it\u2019s\u200b\u00a0\u20ac")).get("uuid").asText();
        getJson(V + "/fix/ascii");
        for (JsonNode t : getJson(V + "/threat")) {
            if (t.get("uuid").asText().equals(uuid)) {
                // The zero-width space is dropped and the curly quotes become plain quotes, the en
                // dash a hyphen.
                assertEquals("\"quoted\" - name", t.get("name").asText());
                // "it’s" gets a plain apostrophe, the no-break space becomes a space, and the euro
                // sign is kept.
                assertEquals("it's \u20ac", t.get("desc").asText());
            }
        }
    }

    @Test
    void suggestionsNameWhatTheRelationsJoinToAnElement() throws Exception {
        ILEVersion v = load("suggest");
        // For the threat, the suggestions name the library, IRWeakness and control that its
        // relations join to it, and that one relation.
        JsonNode s = postJson(V + "/suggestions", Map.of("type", "threat", "ref", first(v.getThreats()).getUuid()));
        assertEquals(Set.of("lib"), texts(s.get("librarySuggestions"), null));
        assertEquals(Set.of(first(v.getWeaknesses()).getUuid()), texts(s.get("weaknessSuggestions"), null));
        assertEquals(Set.of(first(v.getControls()).getUuid()), texts(s.get("controlSuggestions"), null));
        assertEquals(1, s.get("relationSuggestions").size());
        // An unknown ref gives empty suggestions rather than an error.
        assertEquals(0, postJson(V + "/suggestions", Map.of("type", "control", "ref", "none")).get("relationSuggestions").size());
    }

    @Test
    void cleanRemovesExactlyWhatNoLibraryUses() throws Exception {
        ILEVersion v = ProjectApiTest.fullVersion("v1", "lib");
        IRWeakness w = first(v.getWeaknesses());
        IRControl c = first(v.getControls());
        IRReference wRef = new IRReference("WeaknessTestRef", "u");
        IRReference cRef = new IRReference("ControlRef", "u");
        IRReference ctRef = new IRReference("ControlTestRef", "u");
        // These three references are linked only from the used IRWeakness test, control and
        // control test, so they must survive.
        w.getTest().getReferences().put("k", wRef.getUuid());
        c.getReferences().put("k", cRef.getUuid());
        c.getTest().getReferences().put("k", ctRef.getUuid());
        IRThreat t2 = new IRThreat("T2", "Unused", "");
        IRWeakness w2 = new IRWeakness("W2", "Unused", "");
        IRControl c2 = new IRControl("C2", "Unused");
        IRReference lost = new IRReference("Lost", "u");
        IRReference loose = new IRReference("Loose", "u");
        // STD-9 sits under supported standard STD, which STD-1 also uses; STD-9 is linked from
        // nothing, so it goes while STD stays.
        IRStandard sameSupported = new IRStandard("STD", "STD-9");
        IRStandard other = new IRStandard("OTHER", "O-1");
        // "Lost" is linked only from T2, W2 and C2, none used by a relation; once they are removed
        // it is unused too and goes in the same call.
        t2.getReferences().put("k", lost.getUuid());
        w2.getTest().getReferences().put("k", lost.getUuid());
        c2.getReferences().put("k", lost.getUuid());
        // "OTHER/O-1" is linked only from C2, and supported standard OTHER only through it, so
        // both are removed in the same call.
        c2.getStandards().put("k", other.getUuid());
        IRUseCase uc2 = new IRUseCase("UC2", "Unused", "");
        IRCategoryComponent cat2 = new IRCategoryComponent("CAT2", "Unused");
        v.getThreats().put(t2.getUuid(), t2);
        v.getWeaknesses().put(w2.getUuid(), w2);
        v.getControls().put(c2.getUuid(), c2);
        v.getUsecases().put(uc2.getUuid(), uc2);
        v.getCategories().put(cat2.getUuid(), cat2);
        for (IRReference r : List.of(wRef, cRef, ctRef, lost, loose)) {
            v.getReferences().put(r.getUuid(), r);
        }
        v.getStandards().put(sameSupported.getUuid(), sameSupported);
        v.getStandards().put(other.getUuid(), other);
        IRSupportedStandard otherSupported = new IRSupportedStandard("OTHER", "Other");
        v.getSupportedStandards().put(otherSupported.getUuid(), otherSupported);
        loadProjectWith("clean", v);

        // UC2 is unused yet not removed, as the use case check below confirms; CAT stays because
        // the component names it.
        assertEquals(Set.of("Threat removed: T2", "Weakness removed: W2", "Control removed: C2", "Category removed: CAT2",
                "Reference removed: Lost", "Reference removed: Loose", "Standard removed: STD/STD-9", "Standard removed: OTHER/O-1",
                "Supported standard removed: OTHER"), texts(getJson(V + "/clean"), null));
        JsonNode after = getJson(V);
        assertEquals(Set.of("T1"), texts(after.get("threats"), "ref"));
        assertEquals(Set.of("W1"), texts(after.get("weaknesses"), "ref"));
        assertEquals(Set.of("C1"), texts(after.get("controls"), "ref"));
        assertEquals(Set.of("CAT"), texts(after.get("categories"), "ref"));
        assertEquals(Set.of("Ref", "WeaknessTestRef", "ControlRef", "ControlTestRef"), texts(after.get("references"), "name"));
        assertEquals(Set.of("STD-1"), texts(after.get("standards"), "standardRef"));
        assertEquals(Set.of("STD"), texts(after.get("supportedStandards"), "supportedStandardRef"));
        assertEquals(Set.of("UC1", "UC2"), texts(after.get("usecases"), "ref"));
        assertEquals(1, after.get("libraries").get("lib").get("relations").size());
        // A second call finds nothing, since the first already removed everything that became
        // unused.
        assertEquals(0, getJson(V + "/clean").size());
    }

    @Test
    void librariesAreCreatedBumpedListedAndDeleted() throws Exception {
        newProject("libs");
        postJson("/project/version/v1", null);
        // A new library starts at revision 1; a PUT carrying only its ref raises it to 2.
        assertEquals("1", postJson(V + "/library", Map.of("libraryRef", "a")).get("revision").asText());
        postJson(V + "/library", Map.of("libraryRef", "b"));
        putJson(V + "/library", Map.of("libraryRef", "a"));
        assertEquals("2", getJson(V).get("libraries").get("a").get("revision").asText());
        deleteJson(V + "/library", Map.of("libraryRef", "b"));
        assertEquals(Set.of("a"), texts(getJson(V + "/library"), null));
    }

    @Test
    void referencesAreLinkedUnlinkedAndDeletedWithTheirLinks() throws Exception {
        ILEVersion v = load("refs");
        String c = first(v.getControls()).getUuid();
        String t = first(v.getThreats()).getUuid();
        String w = first(v.getWeaknesses()).getUuid();
        JsonNode ref = postJson(V + "/reference", Map.of("name", "Guide", "url", "u"));
        String r = ref.get("uuid").asText();
        assertEquals("Guide2", putJson(V + "/reference", Map.of("uuid", r, "name", "Guide2", "url", "u")).get("name").asText());
        assertEquals("Guide2", getJson(V + "/reference/" + r).get("name").asText());
        assertTrue(texts(putJson(V + "/control/reference", item(c, "CONTROL", "referenceUuid", r)).get("references"), null).contains(r));
        putJson(V + "/control/reference", item(c, "CONTROL_TEST", "referenceUuid", r));
        // The threat already links fullVersion's "Ref", so the new reference makes two.
        assertEquals(2, putJson(V + "/threat/reference", item(t, "THREAT", "referenceUuid", r)).get("references").size());
        JsonNode weakness = putJson(V + "/weakness/reference", item(w, "WEAKNESS_TEST", "referenceUuid", r));
        assertTrue(texts(weakness.get("test").get("references"), null).contains(r));
        assertEquals(1, deleteJson(V + "/threat/reference", item(t, "THREAT", "referenceUuid", r)).get("references").size());
        assertEquals(0, deleteJson(V + "/weakness/reference", item(w, "WEAKNESS_TEST", "referenceUuid", r)).get("test").get("references").size());
        putJson(V + "/threat/reference", item(t, "THREAT", "referenceUuid", r));
        // Deleting the reference unlinks it everywhere: the control and its test lose it, and the
        // threat keeps only its original "Ref".
        deleteJson(V + "/reference", List.of(Map.of("uuid", r, "name", "Guide2", "url", "u")));
        assertEquals(Set.of("Ref"), texts(getJson(V + "/reference"), "name"));
        JsonNode control = getJson(V + "/control").get(0);
        assertEquals(0, control.get("references").size());
        assertEquals(0, control.get("test").get("references").size());
        assertEquals(1, getJson(V + "/threat").get(0).get("references").size());
    }

    @Test
    void categoryRenameRepointsComponentsAndAUsedCategoryIsNotDeleted() throws Exception {
        ILEVersion v = load("cats");
        String used = first(v.getCategories()).getUuid();
        String added = postJson(V + "/category", Map.of("ref", "NEW", "name", "New")).get("uuid").asText();
        // Changing the category's ref from CAT to CAT2 rewrites categoryRef in the component that
        // used it.
        putJson(V + "/category", Map.of("uuid", used, "ref", "CAT2", "name", "Renamed", "desc", ""));
        JsonNode comp = getJson(V).get("libraries").get("lib").get("componentDefinitions");
        assertEquals("CAT2", comp.elements().next().get("categoryRef").asText());
        // Of the two deleted, only the unused NEW goes; the category the component names stays.
        deleteJson(V + "/category", List.of(Map.of("uuid", used), Map.of("uuid", added)));
        assertEquals(Set.of("CAT2"), texts(getJson(V + "/category"), "ref"));
    }

    @Test
    void standardsAndSupportedStandardsAreEditedAndLinkedToControls() throws Exception {
        ILEVersion v = load("stds");
        String c = first(v.getControls()).getUuid();
        String ss = postJson(V + "/supportedStandard", Map.of("supportedStandardRef", "ISO", "supportedStandardName", "ISO")).get("uuid").asText();
        putJson(V + "/supportedStandard", Map.of("uuid", ss, "supportedStandardRef", "ISO", "supportedStandardName", "ISO/IEC"));
        assertEquals(Set.of("Standard", "ISO/IEC"), texts(getJson(V + "/supportedStandard"), "supportedStandardName"));
        String st = postJson(V + "/standard", Map.of("supportedStandardRef", "ISO", "standardRef", "A.5")).get("uuid").asText();
        putJson(V + "/standard", Map.of("uuid", st, "supportedStandardRef", "ISO", "standardRef", "A.6"));
        assertEquals(Set.of("STD-1", "A.6"), texts(getJson(V + "/standard"), "standardRef"));
        JsonNode control = putJson(V + "/control/standard", item(c, "CONTROL", "standardUuid", st));
        assertTrue(texts(control.get("standards"), null).contains(st));
        control = deleteJson(V + "/control/standard", item(c, "CONTROL", "standardUuid", st));
        assertFalse(texts(control.get("standards"), null).contains(st));
        deleteJson(V + "/standard", List.of(Map.of("uuid", st)));
        deleteJson(V + "/supportedStandard", List.of(Map.of("uuid", ss)));
        // Both deleted entries are gone, leaving fullVersion's one standard and one supported
        // standard.
        assertEquals(1, getJson(V + "/standard").size());
        assertEquals(1, getJson(V + "/supportedStandard").size());
    }

    @Test
    void controlsAreAddedPartlyUpdatedAndDeletedWithTheirRelations() throws Exception {
        ILEVersion v = load("controls");
        JsonNode added = postJson(V + "/control", Map.of("ref", "C2", "name", "Second", "mitre", List.of("M1")));
        assertEquals("M1", added.get("mitre").get(0).asText());
        // A partial update: name is kept, steps go into the control's test, and cost is set.
        JsonNode updated = putJson(V + "/control", Map.of("uuid", added.get("uuid").asText(), "desc", "d", "steps", "s", "cost", "5"));
        assertEquals("Second", updated.get("name").asText());
        assertEquals("s", updated.get("test").get("steps").asText());
        assertEquals("5", updated.get("cost").asText());
        call(put(V + "/control"), Map.of("uuid", "none", "name", "x"), status().is5xxServerError());
        // Deleting C1 also removes fullVersion's relation, which used it.
        deleteJson(V + "/control", List.of(first(v.getControls())));
        assertEquals(Set.of("C2"), texts(getJson(V + "/control"), "ref"));
        assertEquals(0, getJson(V).get("libraries").get("lib").get("relations").size());
    }

    @Test
    void weaknessesAreAddedPartlyUpdatedAndDeleted() throws Exception {
        load("weaknesses");
        JsonNode added = postJson(V + "/weakness", Map.of("ref", "W2", "name", "Second", "desc", "", "impact", "70", "steps", "first"));
        assertEquals(List.of("70", "first"), List.of(added.get("impact").asText(), added.get("test").get("steps").asText()));
        // Only impact and steps are sent; name is kept, and steps land in the test.
        JsonNode updated = putJson(V + "/weakness", Map.of("uuid", added.get("uuid").asText(), "impact", "50", "steps", "s"));
        assertEquals("Second", updated.get("name").asText());
        assertEquals("50", updated.get("impact").asText());
        assertEquals("s", updated.get("test").get("steps").asText());
        call(put(V + "/weakness"), Map.of("uuid", "none"), status().is5xxServerError());
        deleteJson(V + "/weakness", List.of(added));
        assertEquals(Set.of("W1"), texts(getJson(V + "/weakness"), "ref"));
    }

    @Test
    void useCasesAreAddedReplacedAndDeletedWithTheirRelations() throws Exception {
        ILEVersion v = load("usecases");
        String added = postJson(V + "/usecase", Map.of("ref", "UC2", "name", "Second", "desc", "")).get("uuid").asText();
        // The PUT sends every field and replaces ref, name and description; deleting UC1 then
        // removes the relation that used it.
        putJson(V + "/usecase", Map.of("uuid", added, "ref", "UC3", "name", "Third", "desc", "d"));
        deleteJson(V + "/usecase", List.of(first(v.getUsecases())));
        assertEquals(Set.of("UC3"), texts(getJson(V + "/usecase"), "ref"));
        assertEquals(0, getJson(V).get("libraries").get("lib").get("relations").size());
    }

    @Test
    void threatsAreAddedPartlyUpdatedAndDeleted() throws Exception {
        load("threats");
        JsonNode added = postJson(V + "/threat", Map.of("ref", "T2", "name", "Second", "desc", "", "mitre", List.of("M1"), "stride", List.of("S"),
                "riskRating", Map.of("availability", "20")));
        assertEquals("S", added.get("stride").get(0).asText());
        assertEquals("20", added.get("riskRating").get("availability").asText());
        // riskRating is merged per key, so confidentiality becomes 50 and integrity, never sent,
        // reads 100; stride is replaced, two entries rather than three, and mitre is kept.
        JsonNode updated = putJson(V + "/threat", Map.of("uuid", added.get("uuid").asText(), "riskRating", Map.of("confidentiality", "50"),
                "stride", List.of("T", "R")));
        assertEquals("Second", updated.get("name").asText());
        assertEquals("50", updated.get("riskRating").get("confidentiality").asText());
        assertEquals("100", updated.get("riskRating").get("integrity").asText());
        assertEquals("M1", updated.get("mitre").get(0).asText());
        assertEquals(2, updated.get("stride").size());
        call(put(V + "/threat"), Map.of("uuid", "none"), status().is5xxServerError());
        deleteJson(V + "/threat", List.of(added));
        assertEquals(Set.of("T1"), texts(getJson(V + "/threat"), "ref"));
    }
}
