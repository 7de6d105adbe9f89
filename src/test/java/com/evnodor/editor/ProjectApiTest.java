/*
 * Drives the project-level endpoints under /project, together with a few /version ones: creating,
 * saving, listing and loading projects; creating, copying, deleting, saving and loading versions;
 * the project report; emptying an export folder; merging libraries; building a full library; and
 * loading a project at startup. fullVersion is the fixture factory the other API test classes
 * share: it builds one library in which a single relation links one of each element kind. Results
 * are checked through JSON responses and through files under the ILEConstants folders.
 */
package com.evnodor.editor;

import com.evnodor.editor.application.EvnoDorLibraryEditorApplication;
import com.evnodor.editor.configuration.ILEConstants;
import com.evnodor.editor.models.ILEVersion;
import com.evnodor.editor.models.elements.IRCategoryComponent;
import com.evnodor.editor.models.elements.IRComponentDefinition;
import com.evnodor.editor.models.elements.IRControl;
import com.evnodor.editor.models.elements.IRLibrary;
import com.evnodor.editor.models.elements.IRReference;
import com.evnodor.editor.models.elements.IRRelation;
import com.evnodor.editor.models.elements.IRRiskPattern;
import com.evnodor.editor.models.elements.IRRule;
import com.evnodor.editor.models.elements.IRStandard;
import com.evnodor.editor.models.elements.IRSupportedStandard;
import com.evnodor.editor.models.elements.IRThreat;
import com.evnodor.editor.models.elements.IRUseCase;
import com.evnodor.editor.models.elements.IRWeakness;
import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

class ProjectApiTest extends ApiTestBase {

    /**
     * Injected so the startup test can call initialize directly inside the running context.
     */
    @Autowired
    private EvnoDorLibraryEditorApplication application;

    /**
     * A version holding one library with every kind of element, linked by one relation.
     */
    static ILEVersion fullVersion(String name, String libraryRef) {
        ILEVersion v = new ILEVersion(name);
        IRLibrary lib = new IRLibrary(libraryRef);
        // The risk pattern, component and rule refs carry libraryRef, so libraries from two
        // fullVersion calls have distinct refs for these three kinds.
        IRRiskPattern rp = new IRRiskPattern("RP-" + libraryRef, "Pattern", "desc");
        IRUseCase uc = new IRUseCase("UC1", "Use case", "");
        IRThreat th = new IRThreat("T1", "Threat", "");
        IRWeakness w = new IRWeakness("W1", "Weakness", "");
        IRControl c = new IRControl("C1", "Control");
        IRReference ref = new IRReference("Ref", "https://example.org");
        IRSupportedStandard ss = new IRSupportedStandard("STD", "Standard");
        // A standard under supported standard ref "STD", linked from the control under key k2.
        IRStandard st = new IRStandard("STD", "STD-1");
        IRCategoryComponent cat = new IRCategoryComponent("CAT", "Category");
        IRComponentDefinition comp = new IRComponentDefinition("COMP-" + libraryRef, "Component", "", "CAT", "true");
        // The component points at its risk pattern by ref rather than uuid, which is why renaming
        // a pattern's ref rewrites riskPatternRefs.
        comp.getRiskPatternRefs().add(rp.getRef());
        th.getReferences().put("k1", ref.getUuid());
        c.getStandards().put("k2", st.getUuid());
        // The one relation ties pattern, use case, threat, IRWeakness and control together with
        // mitigation 100.
        IRRelation rel = new IRRelation(rp.getUuid(), uc.getUuid(), th.getUuid(), w.getUuid(), c.getUuid(), "100");
        lib.getRiskPatterns().put(rp.getUuid(), rp);
        lib.getComponentDefinitions().put(comp.getUuid(), comp);
        lib.getRules().add(new IRRule("rule-" + libraryRef, "component", "false"));
        lib.getRelations().put(rel.getUuid(), rel);
        // Libraries are keyed by ref; every other collection here is keyed by uuid.
        v.getLibraries().put(lib.getRef(), lib);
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

    @Test
    void createSaveListAndLoadProjects() throws Exception {
        // Creating a project also makes it the current one, as the following GET on /project
        // shows.
        JsonNode created = postJson("/project", Map.of("ref", "alpha", "name", "Alpha", "desc", "first"));
        assertEquals("Alpha", created.get("name").asText());
        assertEquals("alpha", getJson("/project").get("ref").asText());
        // A null body is enough to create version v1 in the current project.
        postJson("/project/version/v1", null);
        getJson("/project/save");
        // The project is saved as <ref>.irius under PROJECTS_FOLDER.
        assertTrue(Files.exists(Paths.get(ILEConstants.PROJECTS_FOLDER, "alpha.irius")));
        // After switching to another project, alpha is still listed and loads back with its
        // version v1.
        newProject("beta");
        assertTrue(getJson("/project/list").toString().contains("\"alpha\""));
        JsonNode loaded = getJson("/project/load/alpha");
        assertTrue(loaded.get("versions").has("v1"));
        // A ref containing a space is refused, and the current project stays alpha.
        call(post("/project"), Map.of("ref", "bad name", "name", "x"), status().is5xxServerError());
        assertEquals("alpha", getJson("/project").get("ref").asText());
    }

    @Test
    void createCopyDeleteAndListVersions() throws Exception {
        newProject("versions");
        postJson("/project/version/v1", null);
        // The copy answer carries the names of all versions of the project.
        JsonNode names = postJson("/project/version/copy", Map.of("srcVersion", "v1", "ref", "v2"));
        assertEquals("[\"v1\",\"v2\"]", names.get("versions").toString());
        // Creating a version that exists, or one whose name holds an underscore, gives a server
        // error.
        call(post("/project/version/v1"), null, status().is5xxServerError());
        call(post("/project/version/bad_name"), null, status().is5xxServerError());
        deleteJson("/project/version/v1", null);
        assertEquals("[\"v2\"]", getJson("/project/versions").get("versions").toString());
    }

    @Test
    void copiedVersionSharesNothingWithItsSource() throws Exception {
        loadProjectWith("copies", fullVersion("v1", "lib"));
        postJson("/project/version/copy", Map.of("srcVersion", "v1", "ref", "v2"));
        // A use case added to v2 must not show up in v1, so the copy holds its own element maps.
        postJson("/version/v2/usecase", Map.of("ref", "UC2", "name", "Other", "desc", ""));
        assertEquals(1, getJson("/version/v1").get("usecases").size());
        assertEquals(2, getJson("/version/v2").get("usecases").size());
    }

    @Test
    void savedVersionLoadsIntoAProjectThatLacksIt() throws Exception {
        loadProjectWith("files", fullVersion("v1", "lib"));
        // The saved file can only be loaded while the project lacks v1; once deleted, loading
        // restores it with its relation.
        getJson("/version/v1/save");
        call(get("/project/version/load/v1"), null, status().is5xxServerError());
        deleteJson("/project/version/v1", null);
        JsonNode names = getJson("/project/version/load/v1");
        assertEquals("[\"v1\"]", names.get("versions").toString());
        assertEquals(1, getJson("/version/v1").get("libraries").get("lib").get("relations").size());
    }

    @Test
    void projectReportCountsEveryVersion() throws Exception {
        // v1 is the full fixture and v2 an empty version.
        loadProjectWith("report", fullVersion("v1", "lib"), new ILEVersion("v2"));
        JsonNode report = getJson("/project/report");
        assertEquals(2, report.get("versionReports").size());
        // The order of versionReports is not assumed; v1's report is picked by its version name.
        JsonNode v1 = report.get("versionReports").get(0).get("version").asText().equals("v1") ? report.get("versionReports").get(0) : report.get("versionReports").get(1);
        assertEquals(1, v1.get("numRiskPatterns").asInt());
        assertEquals(1, v1.get("numStandards").asInt());
        assertEquals(1, v1.get("libraryReport").get(0).get("numThreats").asInt());
    }

    @Test
    void cleanFolderEmptiesOnlyTheExportFolderOfAVersion() throws Exception {
        Path folder = Paths.get(ILEConstants.OUTPUT_FOLDER, "v9");
        // The folder holds both a subdirectory and a file; the endpoint is expected to leave the
        // folder itself in place but empty of both.
        Files.createDirectories(folder.resolve("sub"));
        Files.writeString(folder.resolve("lib.xml"), "<library/>");
        getJson("/project/cleanFolder/v9");
        assertTrue(Files.isDirectory(folder));
        assertEquals(0, folder.toFile().list().length);
        // A version name of ".." is refused with a server error.
        call(get("/project/cleanFolder/.."), null, status().is5xxServerError());
        call(get("/project/cleanFolder/.."), null, status().is5xxServerError());
    }

    @Test
    void mergeCopiesMissingItemsAndTheElementsTheyUse() throws Exception {
        // The target library starts empty, so every item of "lib" is missing there.
        ILEVersion dst = new ILEVersion("v2");
        dst.getLibraries().put("target", new IRLibrary("target"));
        loadProjectWith("merge", fullVersion("v1", "lib"), dst);
        Map<String, String> body = Map.of("srcVersion", "v1", "srcLibrary", "lib", "dstVersion", "v2", "dstLibrary", "target");
        // The answer is a list with one line per added item; it is searched as a single JSON
        // string for each expected kind.
        JsonNode added = postJson("/project/mergeLibraries", body);
        String lines = added.toString();
        for (String kind : new String[] {"Risk pattern added: RP-lib", "Component definition added: COMP-lib", "Rule added: rule-lib", "Relation added",
                "Use case added: UC1", "Threat added: T1", "Weakness added: W1", "Control added: C1", "Reference added: Ref", "Standard added",
                "Supported standard added", "Category added: CAT"}) {
            assertTrue(lines.contains(kind), kind + " in " + lines);
        }
        JsonNode v2 = getJson("/version/v2");
        assertEquals(1, v2.get("libraries").get("target").get("relations").size());
        // The only threat of v1 is copied because the merged relation uses it.
        assertEquals(1, v2.get("threats").size());
        // A second identical merge adds nothing, since every item is now present.
        assertEquals(0, postJson("/project/mergeLibraries", body).size());
        call(post("/project/mergeLibraries"), Map.of("srcVersion", "v1", "srcLibrary", "none", "dstVersion", "v2", "dstLibrary", "target"),
                status().is5xxServerError());
    }

    @Test
    void mergePointsRelationsAtTheRiskPatternOfTheSameRef() throws Exception {
        ILEVersion v = fullVersion("v1", "lib");
        IRLibrary other = new IRLibrary("other");
        // Same ref as fullVersion's pattern but a different uuid.
        IRRiskPattern rp = new IRRiskPattern("RP-lib", "Same ref", "");
        other.getRiskPatterns().put(rp.getUuid(), rp);
        v.getLibraries().put("other", other);
        loadProjectWith("mergeref", v);
        JsonNode added = postJson("/project/mergeLibraries", Map.of("srcVersion", "v1", "srcLibrary", "lib", "dstVersion", "v1", "dstLibrary", "other"));
        // The merge within v1 adds no risk pattern and no threat: the pattern matches by ref, and
        // the threat already belongs to the version.
        assertFalse(added.toString().contains("Risk pattern added"));
        assertFalse(added.toString().contains("Threat added"));
        JsonNode relations = getJson("/version/v1").get("libraries").get("other").get("relations");
        // The copied relation is pointed at the target library's own pattern uuid, not at the
        // source pattern's.
        assertEquals(rp.getUuid(), relations.elements().next().get("riskPatternUuid").asText());
    }

    @Test
    void fullLibraryHoldsEveryLibraryOfTheVersion() throws Exception {
        ILEVersion v = fullVersion("v1", "lib");
        ILEVersion second = fullVersion("x", "lib2");
        // Adds library lib2 and its threat; both libraries have one pattern, relation and rule
        // each.
        v.getLibraries().putAll(second.getLibraries());
        v.getThreats().putAll(second.getThreats());
        loadProjectWith("full", v);
        JsonNode full = postJson("/project/generateFullLibrary", Map.of("srcVersion", "v1"));
        // The generated version is named after its source with "-full" and holds one library of
        // the same name.
        assertEquals("v1-full", full.get("version").asText());
        JsonNode lib = full.get("libraries").get("v1-full");
        assertEquals(1, full.get("libraries").size());
        assertEquals(2, lib.get("riskPatterns").size());
        assertEquals(2, lib.get("relations").size());
        assertEquals(2, lib.get("rules").size());
        // Two threats because the two fullVersion calls each created a T1 with its own uuid.
        assertEquals(2, full.get("threats").size());
        call(post("/project/generateFullLibrary"), Map.of("srcVersion", "v1"), status().is5xxServerError());
    }

    @Test
    void startupLoadsTheProjectTheConfigNames() throws Exception {
        // "startup" is saved and then left for "other", so initialize must load it from its file.
        newProject("startup");
        getJson("/project/save");
        newProject("other");
        // Reset in finally so a failing initialize does not leave the startup setting for later
        // tests.
        setProperty("load-project-on-startup", "startup");
        try {
            application.initialize();
        } finally {
            setProperty("load-project-on-startup", "");
        }
        assertEquals("startup", getJson("/project").get("ref").asText());
    }
}
