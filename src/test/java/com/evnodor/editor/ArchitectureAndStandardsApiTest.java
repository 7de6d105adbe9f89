/*
 * Checks two project views through the API: the architecture graph of a project with two versions,
 * and the standards map that the application reads from an XLSX file in the config folder.
 */
package com.evnodor.editor;

import com.evnodor.editor.configuration.ILEConstants;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

import org.dhatim.fastexcel.Workbook;
import org.dhatim.fastexcel.Worksheet;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

class ArchitectureAndStandardsApiTest extends ApiTestBase {

    @Test
    void architectureGraphDrawsProjectVersionsLibrariesAndComponents() throws Exception {
        loadProjectWith("arch", ProjectApiTest.fullVersion("v1", "lib"), ProjectApiTest.fullVersion("v2", "lib"));
        JsonNode graph = getJson("/project/getArchitectureGraph");
        Set<String> ids = new HashSet<>();
        String types = "";
        // Types are joined in response order, so the expected string also fixes node order: the
        // project, then each version followed by its library and component.
        for (JsonNode n : graph.get("nodes")) {
            ids.add(n.get("id").asText());
            types += n.get("type").asText() + " ";
        }
        // Seven distinct ids: one project plus a version, library and component for each of v1 and
        // v2, so the two libraries both named lib still get separate ids.
        assertEquals(7, ids.size());
        assertEquals("project version library component version library component ", types);
        // Six edges, one fewer than the nodes, each joining two drawn nodes.
        assertEquals(6, graph.get("edges").size());
        for (JsonNode e : graph.get("edges")) {
            assertEquals(true, ids.contains(e.get("from").asText()) && ids.contains(e.get("to").asText()));
        }
    }

    @Test
    void standardsMapEachSupportedStandardToItsRows() throws Exception {
        Path file = Paths.get(ILEConstants.CONFIG_FOLDER, "standards_info.xlsx");
        try (OutputStream out = Files.newOutputStream(file)) {
            // fastexcel produces no complete file until finish is called inside the try.
            Workbook wb = new Workbook(out, "test", "1.0");
            Worksheet ws = wb.newWorksheet("standards");
            // The first row is a header and must not become a key, so only STD and OTHER are
            // expected.
            String[][] rows = {{"Supported standard ref", "Standard ref"}, {"STD", "STD-1"}, {"STD", "STD-2"}, {"OTHER", "O-1"}};
            for (int r = 0; r < rows.length; r++) {
                ws.value(r, 0, rows[r][0]);
                ws.value(r, 1, rows[r][1]);
            }
            wb.finish();
        }
        JsonNode standards = getJson("/project/standards");
        assertEquals(2, standards.size());
        // Rows keep sheet order within a group: STD-2 is the second STD row.
        assertEquals("STD-2", standards.get("STD").get(1).get("standardRef").asText());
        assertEquals("OTHER", standards.get("OTHER").get(0).get("supportedStandardRef").asText());
        // Replacing the file with plain text makes the same route answer 400.
        Files.writeString(file, "not a workbook");
        call(get("/project/standards"), null, status().isBadRequest());
    }
}
