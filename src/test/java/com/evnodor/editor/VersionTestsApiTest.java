/*
 * Loads one version holding a sound library and a library seeded with faults, then checks the
 * report of the version-test endpoints. Each test first calls loadSoundAndFaultyLibraries, which
 * builds both libraries with ProjectApiTest.fullVersion, copies the faulty version's maps into the
 * sound one and loads the result as project "tests". failures asserts that a check's key is in the
 * report and returns its result as JSON text, so an empty result reads "[]".
 */
package com.evnodor.editor;

import com.evnodor.editor.models.ILEVersion;
import com.evnodor.editor.models.elements.IRLibrary;
import com.evnodor.editor.models.elements.IRRelation;
import com.evnodor.editor.models.elements.IRRule;
import com.evnodor.editor.models.elements.IRRuleAction;
import com.evnodor.editor.models.elements.IRRuleCondition;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

class VersionTestsApiTest extends ApiTestBase {

    /**
     * Passing empty strings for conditionValue and actionName gives a condition with an empty
     * value and an action with an empty name, which is what the "blank" rule needs.
     */
    private static IRRule rule(String name, String conditionValue, String actionName) {
        IRRule rule = new IRRule(name, "component", "false");
        rule.getConditions().add(new IRRuleCondition("CONTAINS", "f", conditionValue));
        rule.getActions().add(new IRRuleAction(actionName, "RP", ""));
        return rule;
    }

    /**
     * Library "good" is sound. Library "bad" has a relation to a control the version lacks, a
     * component of an unknown category, a threat linking a missing reference, a control whose
     * standard names a missing supported standard, a threat mitigated to 60 and faulty rules.
     */
    private void loadSoundAndFaultyLibraries() throws Exception {
        ILEVersion v = ProjectApiTest.fullVersion("v1", "good");
        v.getLibrary("good").setRules(new ArrayList<>(List.of(rule("rule-good", "db", "INSERT"))));
        ILEVersion b = ProjectApiTest.fullVersion("v1", "bad");
        IRLibrary bad = b.getLibrary("bad");
        IRRelation rel = bad.getRelations().values().iterator().next();
        // The added relation below has the same risk pattern, use case and threat and mitigates
        // 20, so T1 in UC1 totals 40 + 20 = 60, the sum the mitigation check reports.
        rel.setMitigation("40");
        // No control has the uuid "gone-control", so this relation fails the relations check.
        IRRelation orphan = new IRRelation(rel.getRiskPatternUuid(), rel.getUsecaseUuid(), rel.getThreatUuid(), "", "gone-control", "20");
        bad.getRelations().put(orphan.getUuid(), orphan);
        bad.getComponentDefinitions().values().iterator().next().setCategoryRef("NOCAT");
        // References and supported standards are not among the maps copied into v below, so T1's
        // reference and the supported standard NOSTD resolve to nothing in the version.
        b.getReferences().clear();
        b.getStandards().values().iterator().next().setSupportedStandardRef("NOSTD");
        // Two rules share the name "dup" while their conditions differ, so only the name makes
        // them a duplicate.
        bad.getRules().add(rule("dup", "db", "INSERT"));
        bad.getRules().add(rule("dup", "web", "INSERT"));
        bad.getRules().add(rule("blank", "", ""));
        // Libraries are keyed "good" and "bad", so both stay after the merge.
        v.getLibraries().putAll(b.getLibraries());
        v.getUsecases().putAll(b.getUsecases());
        v.getThreats().putAll(b.getThreats());
        v.getWeaknesses().putAll(b.getWeaknesses());
        v.getControls().putAll(b.getControls());
        v.getStandards().putAll(b.getStandards());
        v.getCategories().putAll(b.getCategories());
        loadProjectWith("tests", v);
    }

    private static String failures(JsonNode report, String key) {
        // The key doubles as the failure message, so a missing check names itself.
        assertTrue(report.get("testResults").has(key), key);
        return report.get("testResults").get(key).toString();
    }

    @Test
    void versionTestRunsEveryCheckOfEveryLibrary() throws Exception {
        loadSoundAndFaultyLibraries();
        JsonNode report = getJson("/version/v1/test");
        assertEquals("v1", report.get("versionRef").asText());
        for (String check : new String[] {"relations", "components", "links", "mitigation", "rules"}) {
            assertEquals("[]", failures(report, "good: " + check));
        }
        // The good library's five checks pass and the bad library's five fail, giving 2 × 5 = 10
        // entries in testResults.
        assertEquals(5, report.get("numSuccessTests").asInt());
        assertEquals(5, report.get("numFailedTests").asInt());
        assertEquals(10, report.get("testResults").size());
        String relations = failures(report, "bad: relations");
        assertTrue(relations.contains("control gone-control is not in the version"), relations);
        String components = failures(report, "bad: components");
        assertTrue(components.contains("COMP-bad: category NOCAT is not in the version"), components);
        String links = failures(report, "bad: links");
        // Only the start of the message is matched here.
        assertTrue(links.contains("Threat T1: reference"), links);
        assertTrue(links.contains("Control C1: standard STD-1 names no supported standard NOSTD"), links);
        String mitigation = failures(report, "bad: mitigation");
        assertTrue(mitigation.contains("threat T1 in use case UC1 totals 60"), mitigation);
        JsonNode rules = report.get("testResults").get("bad: rules");
        // Exactly the five faults listed below, so no other rule fault may appear.
        assertEquals(5, rules.size(), rules.toString());
        for (String fault : new String[] {"Rule rule-bad has no condition", "Rule rule-bad has no action", "Rule name used more than once: dup",
                "Rule blank: condition 1 has an empty name or value", "Rule blank: action 1 has an empty name or value"}) {
            assertTrue(rules.toString().contains(fault), fault);
        }
        // An unknown version is answered with a server error rather than an empty report.
        call(get("/version/none/test"), null, status().is5xxServerError());
    }

    @Test
    void testRulesAnswersOkOnlyForSoundRules() throws Exception {
        loadSoundAndFaultyLibraries();
        // A library with sound rules answers an empty JSON array, one with faults answers 400 and
        // an unknown library a server error.
        assertEquals("[]", getJson("/version/v1/good/testRules").toString());
        call(get("/version/v1/bad/testRules"), null, status().isBadRequest());
        call(get("/version/v1/none/testRules"), null, status().is5xxServerError());
    }
}
