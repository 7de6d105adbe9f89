package com.evnodor.editor;

import com.evnodor.editor.configuration.ILEConstants;
import com.evnodor.editor.models.ILEVersion;
import com.evnodor.editor.models.elements.IRControl;
import com.evnodor.editor.models.elements.IRLibrary;
import com.evnodor.editor.models.elements.IRReference;
import com.evnodor.editor.models.elements.IRRule;
import com.evnodor.editor.models.elements.IRStandard;
import com.evnodor.editor.models.elements.IRThreat;
import com.evnodor.editor.services.DataService;
import com.evnodor.editor.services.io.XMLService;
import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.ResultMatcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

class XmlApiTest extends ApiTestBase {

    /**
     * Two risk patterns sharing a use case, threat, weakness and control; a weakness without
     * controls, a threat without weaknesses, a use case without threats, an orphaned control (C3)
     * and a control both under a weakness and orphaned (C1 in RP2).
     */
    static final String LIBRARY = """
            <?xml version="1.0" encoding="UTF-8"?>
            <library ref="xlib" name="XML library" enabled="true" revision="3" tags="">
              <desc>Library desc</desc>
              <categoryComponents><categoryComponent uuid="cat-1" ref="CAT1" name="Category"/></categoryComponents>
              <componentDefinitions>
                <componentDefinition uuid="cd-1" ref="COMP1" name="Component" desc="d" categoryRef="CAT1" visible="true">
                  <riskPatterns><riskPattern ref="RP2"/><riskPattern ref="RP1"/></riskPatterns>
                </componentDefinition>
              </componentDefinitions>
              <supportedStandards><supportedStandard uuid="ss-1" ref="STD" name="Standard"/></supportedStandards>
              <riskPatterns>
                <riskPattern uuid="rp-1" ref="RP1" name="Pattern 1" desc="p1">
                  <tags/>
                  <weaknesses>%s%s</weaknesses>
                  <countermeasures>%s%s%s</countermeasures>
                  <usecases>
                    <usecase uuid="uc-1" ref="UC1" name="Use case 1" desc="u1" library="">
                      <threats>
                        %s
                        <threat uuid="th-2" ref="T2" name="Threat 2" state="Expose" source="MANUAL" library="">
                          <desc/><riskRating confidentiality="1" integrity="2" availability="3" easeOfExploitation="4"/>
                          <references/><weaknesses/><countermeasures/>
                          <customFields><customField ref="SF-T-MITRE" value=""/><customField ref="SF-T-STRIDE-LM" value=""/></customFields>
                        </threat>
                      </threats>
                    </usecase>
                    <usecase uuid="uc-2" ref="UC2" name="Use case 2" desc="" library=""><threats/></usecase>
                  </usecases>
                </riskPattern>
                <riskPattern uuid="rp-2" ref="RP2" name="Pattern 2" desc="">
                  <tags/><weaknesses>%s</weaknesses><countermeasures>%s</countermeasures>
                  <usecases><usecase uuid="uc-1" ref="UC1" name="Use case 1" desc="u1" library=""><threats>%s</threats></usecase></usecases>
                </riskPattern>
              </riskPatterns>
              <rules>
                <rule name="R1" module="component" generatedByGui="true" matchesAllConditions="true">
                  <conditions><condition name="CONDITION_COMPONENT_DEFINITION" field="id" value="COMP1"/></conditions>
                  <actions><action project="" value="RP1" name="INSERT_RISK_PATTERN"/></actions>
                </rule>
              </rules>
            </library>
            """.formatted(weakness("1", "<reference uuid=\"k-w1\" name=\"OWASP\" url=\"https://owasp.org\"/>"), weakness("2", ""),
            control("1"), control("2"), control("3"), threat("""
                    <weakness ref="W1"><countermeasures><countermeasure ref="C1" mitigation="60"/><countermeasure ref="C2" mitigation="40"/></countermeasures></weakness>
                    <weakness ref="W2"><countermeasures/></weakness>""",
                    "<countermeasure ref=\"C1\" mitigation=\"60\"/><countermeasure ref=\"C2\" mitigation=\"40\"/><countermeasure ref=\"C3\" mitigation=\"100\"/>"),
            weakness("1", "<reference uuid=\"k-w1\" name=\"OWASP\" url=\"https://owasp.org\"/>"), control("1"),
            threat("<weakness ref=\"W1\"><countermeasures><countermeasure ref=\"C1\" mitigation=\"100\"/></countermeasures></weakness>",
                    "<countermeasure ref=\"C1\" mitigation=\"100\"/><countermeasure ref=\"C1\" mitigation=\"50\"/>"));

    @Autowired
    private DataService dataService;

    static String weakness(String n, String references) {
        return ("<weakness uuid=\"w-#\" ref=\"W#\" name=\"Weakness #\" state=\"0\" impact=\"100\"><desc>w#</desc>" + test("tw-#", references)
                + "</weakness>").replace("#", n);
    }

    static String control(String n) {
        return ("""
                <countermeasure uuid="c-#" ref="C#" name="Control #" platform="" cost="2" risk="0" state="Recommended" library="" source="MANUAL">
                  <desc>c#</desc><implementations><implementation platform="Java"><desc>use #</desc></implementation></implementations>
                  <references><reference uuid="k-c#" name="OWASP" url="https://owasp.org"/></references>
                  <standards><standard uuid="s-c#" ref="STD-1" supportedStandardRef="STD"/></standards>
                  <customFields><customField ref="SF-C-MITRE" value="M1|M2"/><customField ref="SF-C-STANDARD-BASELINE" value=""/>
                    <customField ref="SF-C-STANDARD-SECTION" value="S1"/><customField ref="SF-C-SCOPE" value="web"/></customFields>
                """ + test("tc-#", "") + "</countermeasure>").replace("#", n);
    }

    static String test(String uuid, String references) {
        return "<test uuid=\"" + uuid + "\" expiryDate=\"\" expiryPeriod=\"0\"><steps>check</steps><notes/>"
                + "<source filename=\"\" args=\"\" enabled=\"true\"><output/></source><references>" + references
                + "</references><customFields/></test>";
    }

    static String threat(String weaknesses, String countermeasures) {
        return """
                <threat uuid="th-1" ref="T1" name="Threat 1" state="Expose" source="MANUAL" library="">
                  <desc>t1</desc><riskRating confidentiality="10" integrity="20" availability="30" easeOfExploitation="40"/>
                  <references><reference uuid="k-t1" name="CWE" url="https://cwe.mitre.org"/></references>
                  <weaknesses>%s</weaknesses><countermeasures>%s</countermeasures>
                  <customFields><customField ref="SF-T-MITRE" value="T1059"/><customField ref="SF-T-STRIDE-LM" value="S|T"/></customFields>
                </threat>""".formatted(weaknesses, countermeasures);
    }

    private void importXml(String version, String filename, byte[] content, ResultMatcher expected) throws Exception {
        call(multipart("/version/" + version + "/import").file(new MockMultipartFile("files", filename, "text/xml", content)), null, expected);
    }

    private static Set<List<String>> relations(IRLibrary lib) {
        return lib.getRelations().values().stream().map(r -> List.of(r.getRiskPatternUuid(), r.getUsecaseUuid(), r.getThreatUuid(),
                r.getWeaknessUuid(), r.getControlUuid(), r.getMitigation())).collect(Collectors.toSet());
    }

    private static Path libraryFolder() throws Exception {
        Path dir = Files.createDirectories(Paths.get(System.getProperty("appdir"), "libraries", "sub"));
        Files.writeString(dir.resolve("xlib.xml"), LIBRARY);
        setProperty("main-library-folder", dir.getParent().toString());
        return dir;
    }

    @Test
    void importedLibraryExportsValidXmlThatImportsBackTheSame() throws Exception {
        newProject("xmlround");
        postJson("/project/version/v1", null);
        postJson("/project/version/v2", null);
        importXml("v1", "xlib.xml", LIBRARY.getBytes(), status().isOk());

        ILEVersion v1 = dataService.getVersion("v1");
        IRLibrary l1 = v1.getLibrary("xlib");
        assertEquals(List.of("XML library", "Library desc", "3", "true", "xlib.xml"),
                List.of(l1.getName(), l1.getDesc(), l1.getRevision(), l1.getEnabled(), l1.getFilename()));
        assertEquals(Set.of(List.of("rp-1", "uc-1", "th-1", "w-1", "c-1", "60"), List.of("rp-1", "uc-1", "th-1", "w-1", "c-2", "40"),
                List.of("rp-1", "uc-1", "th-1", "w-2", "", ""), List.of("rp-1", "uc-1", "th-1", "", "c-3", "100"),
                List.of("rp-1", "uc-1", "th-2", "", "", ""), List.of("rp-1", "uc-2", "", "", "", ""),
                List.of("rp-2", "uc-1", "th-1", "w-1", "c-1", "100"), List.of("rp-2", "uc-1", "th-1", "", "c-1", "50")), relations(l1));
        assertEquals(8, l1.getRelations().size());
        assertEquals(List.of("RP2", "RP1"), l1.getComponentDefinitions().get("cd-1").getRiskPatternRefs());
        IRRule rule = l1.getRules().get(0);
        assertEquals(List.of("id", "COMP1", "RP1", ""), List.of(rule.getConditions().get(0).getField(), rule.getConditions().get(0).getValue(),
                rule.getActions().get(0).getValue(), rule.getActions().get(0).getProject()));

        // one reference per name and url, linked by the keys the file gives
        assertEquals(2, v1.getReferences().size());
        IRReference owasp = v1.getReferences().values().stream().filter(r -> r.getName().equals("OWASP")).findFirst().orElseThrow();
        IRControl c1 = v1.getControls().get("c-1");
        assertEquals(owasp.getUuid(), c1.getReferences().get("k-c1"));
        assertEquals(owasp.getUuid(), v1.getWeaknesses().get("w-1").getTest().getReferences().get("k-w1"));
        IRStandard standard = v1.getStandards().get(c1.getStandards().get("s-c1"));
        assertEquals(List.of("STD", "STD-1"), List.of(standard.getSupportedStandardRef(), standard.getStandardRef()));
        assertEquals(1, v1.getStandards().size());
        assertEquals(List.of("Java_::_use 1"), c1.getImplementations());
        assertEquals(List.of(List.of("M1", "M2"), List.of(), List.of("S1"), List.of("web")),
                List.of(c1.getMitre(), c1.getBaseStandard(), c1.getBaseStandardSection(), c1.getScope()));
        IRThreat t1 = v1.getThreats().get("th-1");
        assertEquals(List.of(List.of("T1059"), List.of("S", "T"), List.of()), List.of(t1.getMitre(), t1.getStride(), v1.getThreats().get("th-2").getMitre()));
        assertEquals("40", t1.getRiskRating().getEaseOfExploitation());

        getJson("/version/v1/export/xml");
        Path exported = Paths.get(ILEConstants.OUTPUT_FOLDER, "v1", "xlib.xml");
        assertTrue(XMLService.validateXMLSchema(exported.toString()));

        // v2 already holds v1's references and standards under their uuids: the import reuses them
        for (IRReference r : v1.getReferences().values()) {
            putJson("/version/v2/reference", r);
        }
        putJson("/version/v2/standard", standard);
        importXml("v2", "xlib.xml", Files.readAllBytes(exported), status().isOk());

        ILEVersion v2 = dataService.getVersion("v2");
        IRLibrary l2 = v2.getLibrary("xlib");
        for (String kind : List.of("usecases", "threats", "weaknesses", "controls", "categories", "references", "standards", "supportedStandards")) {
            assertEquals(json.valueToTree(v1).get(kind), json.valueToTree(v2).get(kind), kind);
        }
        assertEquals(List.of(l1.getRiskPatterns(), l1.getComponentDefinitions(), l1.getRules(), relations(l1), 8),
                List.of(l2.getRiskPatterns(), l2.getComponentDefinitions(), l2.getRules(), relations(l2), l2.getRelations().size()));
        assertEquals(dataService.getRelationsInTree(l1), dataService.getRelationsInTree(l2));
    }

    @Test
    void folderImportReadsTheXmlFilesUnderTheFolder() throws Exception {
        libraryFolder();
        newProject("xmlfolder");
        postJson("/project/version/f1", null);
        getJson("/version/f1/import/folder");

        IRLibrary lib = dataService.getLibrary("f1", "xlib");
        assertEquals("xlib.xml", lib.getFilename());
        assertEquals(8, lib.getRelations().size());
        assertEquals(2, dataService.getVersion("f1").getUsecases().size());
    }

    @Test
    void quickReloadDropsAnInMemoryEdit() throws Exception {
        libraryFolder();
        newProject("xmlreload");
        postJson("/project/version/q1", null);
        getJson("/version/q1/import/folder");
        putJson("/version/q1/usecase", "{\"uuid\":\"uc-2\",\"ref\":\"UC2\",\"name\":\"edited\",\"desc\":\"\"}");
        assertEquals("edited", dataService.getVersion("q1").getUsecases().get("uc-2").getName());

        getJson("/version/q1/quickreload");
        assertEquals("Use case 2", dataService.getVersion("q1").getUsecases().get("uc-2").getName());
    }

    @Test
    void fileBreakingTheSchemaDoesNotValidate() throws Exception {
        Path dir = libraryFolder();
        assertTrue(XMLService.validateXMLSchema(dir.resolve("xlib.xml").toString()));
        Path broken = dir.resolve("broken.xml.txt");
        Files.writeString(broken, LIBRARY.replace(" revision=\"3\"", ""));
        assertFalse(XMLService.validateXMLSchema(broken.toString()));
        Files.writeString(broken, LIBRARY.replace("<notes/>", "<note/>"));
        assertFalse(XMLService.validateXMLSchema(broken.toString()));
    }

    @Test
    void malformedUploadIsRefusedAndLeavesTheVersionAsItWas() throws Exception {
        newProject("xmlbad");
        postJson("/project/version/m1", null);
        JsonNode before = getJson("/version/m1");

        importXml("m1", "bad.xml", "<library ref=\"bad\"><desc>".getBytes(), status().is5xxServerError());
        // well-formed, but a threat names a weakness its risk pattern lacks, after new elements were read
        String unknownWeakness = LIBRARY.replace("cat-1", "cat-9").replace("<weakness ref=\"W2\">", "<weakness ref=\"W9\">");
        importXml("m1", "late.xml", unknownWeakness.getBytes(), status().is5xxServerError());
        importXml("m1", "norules.xml", LIBRARY.replaceAll("(?s)<rules>.*</rules>", "").getBytes(), status().is5xxServerError());

        assertEquals(before, getJson("/version/m1"));
    }

    @Test
    void referenceTheXmlCannotHoldFailsTheExportAndWritesNoFile() throws Exception {
        newProject("xmlbadref");
        postJson("/project/version/e1", null);
        importXml("e1", "xlib.xml", LIBRARY.getBytes(), status().isOk());
        IRReference cwe = dataService.getVersion("e1").getReferences().values().stream().filter(r -> r.getName().equals("CWE")).findFirst().orElseThrow();
        // a soft line break pasted from a word processor
        putJson("/version/e1/reference", Map.of("uuid", cwe.getUuid(), "name", "two\u000blines", "url", "u"));
        call(get("/version/e1/export/xml"), null, status().is5xxServerError());
        assertFalse(Files.exists(Paths.get(ILEConstants.OUTPUT_FOLDER, "e1", "xlib.xml")));
    }
}
