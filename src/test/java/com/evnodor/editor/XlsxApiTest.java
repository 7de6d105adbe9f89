/*
 * Round-trips libraries through the xlsx export and import endpoints and compares the versions as
 * JSON. richVersion extends ProjectApiTest's full version with a second element of each kind,
 * multi-valued fields, rules of varied shape and a relation without a weakness. The import tests
 * export version "rel-xml" first, which writes the workbook at EXPORTED, and then import those
 * bytes into another version by upload or from a library folder. Comparisons drop the uuids the
 * import assigns afresh: those of tests inside elements and those of relations. The last test
 * checks that a workbook not made by the export, or bytes that are no workbook, are refused and
 * add no library.
 */
package com.evnodor.editor;

import com.evnodor.editor.configuration.ILEConstants;
import com.evnodor.editor.models.ILEVersion;
import com.evnodor.editor.models.elements.IRCategoryComponent;
import com.evnodor.editor.models.elements.IRComponentDefinition;
import com.evnodor.editor.models.elements.IRControl;
import com.evnodor.editor.models.elements.IRLibrary;
import com.evnodor.editor.models.elements.IRReference;
import com.evnodor.editor.models.elements.IRRelation;
import com.evnodor.editor.models.elements.IRRiskPattern;
import com.evnodor.editor.models.elements.IRRiskRating;
import com.evnodor.editor.models.elements.IRRule;
import com.evnodor.editor.models.elements.IRRuleAction;
import com.evnodor.editor.models.elements.IRRuleCondition;
import com.evnodor.editor.models.elements.IRStandard;
import com.evnodor.editor.models.elements.IRSupportedStandard;
import com.evnodor.editor.models.elements.IRThreat;
import com.evnodor.editor.models.elements.IRUseCase;
import com.evnodor.editor.models.elements.IRWeakness;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dhatim.fastexcel.Workbook;
import org.dhatim.fastexcel.Worksheet;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.ResultMatcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

class XlsxApiTest extends ApiTestBase {

    /**
     * Where exporting library "lib" of version "rel-xml" lands; the import tests read it, so the
     * export call must come first.
     */
    private static final Path EXPORTED = Paths.get(ILEConstants.OUTPUT_FOLDER, "rel-xml", "lib.xlsx");

    /**
     * The full version of ProjectApiTest with a second element of each kind, rules with conditions
     * and actions, and a relation from a threat straight to a control.
     */
    private static ILEVersion richVersion() {
        ILEVersion v = ProjectApiTest.fullVersion("rel-xml", "lib");
        IRLibrary lib = v.getLibrary("lib");
        lib.setDesc("Library desc");
        lib.setRevision("3");
        lib.setFilename("lib.xml");
        IRRiskPattern rp = new IRRiskPattern("RP2", "Second pattern", "two");
        IRUseCase uc = new IRUseCase("UC2", "Second use case", "d");
        // A two-line description, so the round trip has to keep a newline inside a cell value.
        IRThreat th = new IRThreat("T2", "Second threat", "line 1\nline 2");
        IRWeakness w = new IRWeakness("W2", "Second weakness", "d");
        IRControl c = new IRControl("C2", "Second control");
        IRReference ref = new IRReference("Second ref", "https://example.org/2");
        IRSupportedStandard ss = new IRSupportedStandard("STD2", "Other standard");
        IRStandard st = new IRStandard("STD2", "STD2-1");
        IRCategoryComponent cat = new IRCategoryComponent("CAT2", "Second category");
        IRComponentDefinition comp = new IRComponentDefinition("COMP2", "Second component", "d", "CAT2", "false");
        // The component refers to two risk patterns, so the workbook must hold a list of refs for
        // one component.
        comp.getRiskPatternRefs().addAll(List.of("RP2", "RP-lib"));
        th.setRiskRating(new IRRiskRating("25", "50", "75", "0"));
        th.setMitre(new ArrayList<>(List.of("T1000", "T1001")));
        th.setStride(new ArrayList<>(List.of("Spoofing")));
        th.getReferences().put("k3", ref.getUuid());
        w.setImpact("50");
        w.getTest().setSteps("step 1");
        w.getTest().getReferences().put("k4", ref.getUuid());
        c.setState("Recommended");
        c.setCost("2");
        c.getReferences().put("k5", ref.getUuid());
        c.getTest().setSteps("check");
        c.getTest().getReferences().put("k6", ref.getUuid());
        c.getStandards().put("k7", st.getUuid());
        // Implementations use the form platform, "_::_", text, as the XML import also produces.
        c.setImplementations(new ArrayList<>(List.of("web_::_one", "mobile_::_two")));
        c.setBaseStandard(new ArrayList<>(List.of("base")));
        c.setBaseStandardSection(new ArrayList<>(List.of("1.1", "1.2")));
        c.setScope(new ArrayList<>(List.of("scope")));
        c.setMitre(new ArrayList<>(List.of("M1")));
        // Rules of different shapes: two conditions with three actions, three conditions with one
        // action, and below a rule with neither, so the workbook must keep rows grouped per rule.
        IRRule wide = new IRRule("rule-wide", "component", "true");
        wide.getConditions().add(new IRRuleCondition("CONDITION_COMPONENT_DEFINITION", "id", "COMP2"));
        wide.getConditions().add(new IRRuleCondition("CONDITION_QUESTION", "question", "yes"));
        for (String value : new String[] {"RP2", "RP-lib", "C2"}) {
            wide.getActions().add(new IRRuleAction("INSERT_RISK_PATTERN", value, "lib"));
        }
        IRRule tall = new IRRule("rule-tall", "project", "false");
        for (String value : new String[] {"a", "b", "c"}) {
            tall.getConditions().add(new IRRuleCondition("CONDITION_ANSWER", "answer", value));
        }
        tall.getActions().add(new IRRuleAction("INSERT_QUESTION", "q", ""));
        IRRelation full = new IRRelation(rp.getUuid(), uc.getUuid(), th.getUuid(), w.getUuid(), c.getUuid(), "50");
        // The first control of the full version, linked below straight from a threat with an empty
        // weakness uuid.
        String c1 = v.getControls().keySet().iterator().next();
        IRRelation orphan = new IRRelation(rp.getUuid(), uc.getUuid(), th.getUuid(), "", c1, "25");
        lib.getRiskPatterns().put(rp.getUuid(), rp);
        lib.getComponentDefinitions().put(comp.getUuid(), comp);
        lib.getRules().addAll(List.of(wide, tall, new IRRule("rule-last", "component", "false")));
        lib.getRelations().put(full.getUuid(), full);
        lib.getRelations().put(orphan.getUuid(), orphan);
        // Use cases, threats, weaknesses, controls, references, standards and categories live on
        // the version, not in the library, so they are added to the version's maps.
        v.getUsecases().put(uc.getUuid(), uc);
        v.getThreats().put(th.getUuid(), th);
        v.getWeaknesses().put(w.getUuid(), w);
        v.getControls().put(c.getUuid(), c);
        v.getReferences().put(ref.getUuid(), ref);
        v.getSupportedStandards().put(ss.getUuid(), ss);
        v.getStandards().put(st.getUuid(), st);
        v.getCategories().put(cat.getUuid(), cat);
        return v;
    }

    private void importFile(String version, String filename, byte[] content, ResultMatcher expected) throws Exception {
        // The upload part must be named "files"; the content type is left null.
        call(multipart("/version/" + version + "/import").file(new MockMultipartFile("files", filename, null, content)), null, expected);
    }

    /**
     * Compares two maps of elements key by key; tests get new uuids on import, so theirs are left out.
     */
    private static void assertSameElements(JsonNode expected, JsonNode actual, String kind) {
        // At least two elements per kind, so the key-by-key comparison below covers more than a
        // single entry.
        assertTrue(expected.size() >= 2, kind);
        assertEquals(expected.size(), actual.size(), kind);
        expected.fields().forEachRemaining(e -> assertEquals(withoutTestUuid(e.getValue()), withoutTestUuid(actual.get(e.getKey())), kind + " " + e.getKey()));
    }

    private static JsonNode withoutTestUuid(JsonNode element) {
        // Removes the uuid in place, changing the passed tree; a null element, such as a key
        // missing from the actual map, passes through and fails the equality check.
        if (element != null && element.has("test")) {
            ((ObjectNode) element.get("test")).remove("uuid");
        }
        return element;
    }

    /**
     * Relations carry no uuid in the workbook: they compare by what they link.
     */
    private static Set<JsonNode> relations(JsonNode library) {
        Set<JsonNode> relations = new HashSet<>();
        // Collected as a set, so row order does not matter; the uuid is dropped because the import
        // gives relations new ones.
        library.get("relations").elements().forEachRemaining(r -> relations.add(((ObjectNode) r).without("uuid")));
        return relations;
    }

    @Test
    void exportedWorkbookImportsIntoAnotherVersionUnchanged() throws Exception {
        // v2 already holds a library "lib" with the risk pattern OLD; the equal risk pattern maps
        // asserted below show the import replaces it rather than merging into it.
        ILEVersion target = new ILEVersion("v2");
        IRLibrary old = new IRLibrary("lib");
        IRRiskPattern stale = new IRRiskPattern("OLD", "Replaced", "");
        old.getRiskPatterns().put(stale.getUuid(), stale);
        target.getLibraries().put("lib", old);
        loadProjectWith("xlsxround", richVersion(), target);
        getJson("/version/rel-xml/export/xlsx");
        importFile("v2", "lib.xlsx", Files.readAllBytes(EXPORTED), status().isOk());

        JsonNode v1 = getJson("/version/rel-xml");
        JsonNode v2 = getJson("/version/v2");
        for (String kind : List.of("usecases", "threats", "weaknesses", "controls", "categories", "references", "standards", "supportedStandards")) {
            assertSameElements(v1.get(kind), v2.get(kind), kind);
        }
        JsonNode lib1 = v1.get("libraries").get("lib");
        JsonNode lib2 = v2.get("libraries").get("lib");
        assertSameElements(lib1.get("riskPatterns"), lib2.get("riskPatterns"), "riskPatterns");
        assertSameElements(lib1.get("componentDefinitions"), lib2.get("componentDefinitions"), "componentDefinitions");
        assertEquals(lib1.get("rules"), lib2.get("rules"));
        // Three relations, two of them added by richVersion; their count matters because the set
        // comparison would merge equal ones.
        assertEquals(3, relations(lib2).size());
        assertEquals(relations(lib1), relations(lib2));
        for (String field : List.of("ref", "name", "desc", "revision", "enabled")) {
            assertEquals(lib1.get(field), lib2.get(field), field);
        }
        // The imported library takes the uploaded file's name, not the "lib.xml" set in
        // richVersion.
        assertEquals("lib.xlsx", lib2.get("filename").asText());
        getJson("/version/v2/export/xlsx");
        // Exporting v2 writes to a folder named after that version.
        assertTrue(Files.exists(Paths.get(ILEConstants.OUTPUT_FOLDER, "v2", "lib.xlsx")));
    }

    @Test
    void folderImportReadsWorkbooksBelowTheLibraryFolder() throws Exception {
        loadProjectWith("xlsxfolder", richVersion(), new ILEVersion("v2"));
        getJson("/version/rel-xml/export/xlsx");
        // The workbook goes into a subfolder, so the folder import must search below the top
        // folder.
        Path folder = Paths.get(System.getProperty("appdir"), "xlsx-libraries");
        Files.createDirectories(folder.resolve("nested"));
        Files.copy(EXPORTED, folder.resolve("nested").resolve("copy.xlsx"));
        setProperty("main-library-folder", folder.toString());
        // The property is reset in finally so a failed import does not leave the folder set for
        // later tests.
        try {
            getJson("/version/v2/import/folder");
        } finally {
            setProperty("main-library-folder", "");
        }
        JsonNode v2 = getJson("/version/v2");
        assertEquals("copy.xlsx", v2.get("libraries").get("lib").get("filename").asText());
        assertEquals(3, v2.get("libraries").get("lib").get("relations").size());
        // Two threats: the full version's own plus T2 from richVersion, so the folder import also
        // brought in version-level elements.
        assertEquals(2, v2.get("threats").size());
    }

    @Test
    void workbookThatIsNoExportIsRefusedAndImportsNothing() throws Exception {
        loadProjectWith("xlsxbad", new ILEVersion("v1"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A workbook with just one sheet whose column 1 holds property values in rows 0 to 5,
        // which looks like part of an export but lacks the rest.
        Workbook wb = new Workbook(out, "other", "1.0");
        Worksheet sheet = wb.newWorksheet("Library properties");
        String[] values = {"Values", "Half", "half", "", "1", "true"};
        for (int row = 0; row < values.length; row++) {
            sheet.value(row, 1, values[row]);
        }
        wb.finish();
        importFile("v1", "half.xlsx", out.toByteArray(), status().is5xxServerError());
        // Bytes that are no zip archive must fail in the same way.
        importFile("v1", "text.xlsx", "not a workbook".getBytes(), status().is5xxServerError());
        // Neither refused upload may have left a library behind.
        assertEquals(0, getJson("/version/v1").get("libraries").size());
    }
}
