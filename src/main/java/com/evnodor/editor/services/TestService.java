/*
 * Checks each library of a version for dangling links and gathers the outcomes into one report.
 * runTests fetches the version, then runs five checks in a fixed order for every library. It hands
 * each failure list to addResult, which files it under a "<ref>: <check>" key and bumps the pass
 * or fail counter. The relations, components and links checks are static and work only on the
 * in-memory version and library, while the mitigation and rules checks call LibraryService with
 * the version ref and library ref. Each check builds its own failure list, so one check's messages
 * never appear under another's key.
 */
package com.evnodor.editor.services;

import com.evnodor.editor.models.ILEVersion;
import com.evnodor.editor.models.elements.IRComponentDefinition;
import com.evnodor.editor.models.elements.IRControl;
import com.evnodor.editor.models.elements.IRLibrary;
import com.evnodor.editor.models.elements.IRRelation;
import com.evnodor.editor.models.elements.IRStandard;
import com.evnodor.editor.models.elements.IRThreat;
import com.evnodor.editor.models.elements.IRWeakness;
import com.evnodor.editor.models.reports.IRMitigationItem;
import com.evnodor.editor.models.reports.IRMitigationRiskPattern;
import com.evnodor.editor.models.reports.IRTestReport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Runs the consistency checks of a version's libraries.
 */
@Service
@AllArgsConstructor
public class TestService {

    private final DataService dataService;
    /**
     * Serves the two checks this class does not compute itself, mitigation and rules, both looked
     * up by version ref and library ref.
     */
    private final LibraryService libraryService;

    /**
     * Runs the relations, components, links, mitigation and rules checks of every library. Each
     * result is keyed "<library ref>: <check>" and lists the check's failures; an empty list is a
     * pass.
     */
    public IRTestReport runTests(String versionRef) {
        final ILEVersion version = dataService.getExistingVersion(versionRef);
        final IRTestReport report = new IRTestReport(versionRef);
        // Each library adds five results. Two libraries with different refs give ten entries whose
        // pass and fail counts sum to ten. A repeated ref would overwrite the earlier entries
        // while the counters still count them.
        for (IRLibrary lib : version.getLibraries().values()) {
            addResult(report, lib, "relations", testRelations(version, lib));
            addResult(report, lib, "components", testComponents(version, lib));
            addResult(report, lib, "links", testLinks(version, lib));
            addResult(report, lib, "mitigation", testMitigation(versionRef, lib));
            // The rules result is copied into a new ArrayList so that it fits the List parameter
            // of addResult.
            addResult(report, lib, "rules", new ArrayList<>(libraryService.testRules(versionRef, lib.getRef())));
        }
        return report;
    }

    /**
     * Counters count checks, not messages. For example, library "lib1" with two relation failures
     * is stored under key "lib1: relations" with both messages, and numFailedTests rises by one,
     * not two.
     */
    private static void addResult(IRTestReport report, IRLibrary lib, String check, List<String> failures) {
        report.getTestResults().put(lib.getRef() + ": " + check, failures);
        if (failures.isEmpty()) {
            report.setNumSuccessTests(report.getNumSuccessTests() + 1);
        } else {
            report.setNumFailedTests(report.getNumFailedTests() + 1);
        }
    }

    /**
     * Each relation's risk pattern is one of the library, and its other parts, where not "", are
     * elements of the version.
     */
    private static List<String> testRelations(ILEVersion version, IRLibrary lib) {
        final List<String> failures = new ArrayList<>();
        // A relation can add up to five messages, one per unresolved part, and a broken relation
        // does not stop the loop.
        for (IRRelation r : lib.getRelations().values()) {
            // Risk patterns are looked up here by map key, whereas testComponents matches them by
            // ref.
            if (!lib.getRiskPatterns().containsKey(r.getRiskPatternUuid())) {
                failures.add("Relation " + r.getUuid() + ": risk pattern " + r.getRiskPatternUuid() + " is not in the library");
            }
            checkPart(r, "use case", r.getUsecaseUuid(), version.getUsecases(), failures);
            checkPart(r, "threat", r.getThreatUuid(), version.getThreats(), failures);
            checkPart(r, "weakness", r.getWeaknessUuid(), version.getWeaknesses(), failures);
            checkPart(r, "control", r.getControlUuid(), version.getControls(), failures);
        }
        return failures;
    }

    /**
     * The wildcard lets one helper test any element map by key, whatever its value type. An empty
     * uuid means the relation does not use that part, so it is skipped. For example, a relation
     * with weakness uuid "" and a control uuid "c9" that the version lacks yields only the control
     * message.
     */
    private static void checkPart(IRRelation r, String kind, String uuid, Map<String, ?> elements, List<String> failures) {
        if (!"".equals(uuid) && !elements.containsKey(uuid)) {
            failures.add("Relation " + r.getUuid() + ": " + kind + " " + uuid + " is not in the version");
        }
    }

    /**
     * Each component definition's category is one of the version and each of its risk patterns
     * one of the library, both matched by ref.
     */
    private static List<String> testComponents(ILEVersion version, IRLibrary lib) {
        final List<String> failures = new ArrayList<>();
        for (IRComponentDefinition comp : lib.getComponentDefinitions().values()) {
            // Categories are matched on ref by a linear scan over all of the version's categories,
            // so each component costs one pass over them.
            if (version.getCategories().values().stream().noneMatch(c -> c.getRef().equals(comp.getCategoryRef()))) {
                failures.add("Component " + comp.getRef() + ": category " + comp.getCategoryRef() + " is not in the version");
            }
            // Every listed ref is checked on its own, so one component can add several risk
            // pattern messages, and an empty ref list adds none.
            for (String rpRef : comp.getRiskPatternRefs()) {
                if (lib.getRiskPatterns().values().stream().noneMatch(rp -> rp.getRef().equals(rpRef))) {
                    failures.add("Component " + comp.getRef() + ": risk pattern " + rpRef + " is not in the library");
                }
            }
        }
        return failures;
    }

    /**
     * The references linked from the threats, controls and tests that the library's relations use,
     * and the standards linked from those controls, are elements of the version; each standard's
     * supported standard ref names a supported standard. Elements missing from the version are the
     * relations check's to report.
     */
    private static List<String> testLinks(ILEVersion version, IRLibrary lib) {
        final List<String> failures = new ArrayList<>();
        // Uuids come from getListFromRelations. A uuid missing from the version is skipped here,
        // not reported, so the same gap is not reported a second time after the relations check.
        for (String uuid : lib.getListFromRelations("threats")) {
            final IRThreat threat = version.getThreats().get(uuid);
            if (threat != null) {
                checkReferences(version, "Threat " + threat.getRef(), threat.getReferences().values(), failures);
            }
        }
        for (String uuid : lib.getListFromRelations("weaknesses")) {
            final IRWeakness weakness = version.getWeaknesses().get(uuid);
            if (weakness != null) {
                // Weaknesses contribute only their test's references. The "Test of weakness" label
                // shows which element held the broken uuid.
                checkReferences(version, "Test of weakness " + weakness.getRef(), weakness.getTest().getReferences().values(), failures);
            }
        }
        for (String uuid : lib.getListFromRelations("controls")) {
            final IRControl control = version.getControls().get(uuid);
            if (control == null) {
                continue;
            }
            checkReferences(version, "Control " + control.getRef(), control.getReferences().values(), failures);
            checkReferences(version, "Test of control " + control.getRef(), control.getTest().getReferences().values(), failures);
            // The values of getStandards are standard uuids, the same key:value map that links
            // builds in the importer. Unlike the other elements, a missing standard is reported
            // here, since relations do not name standards.
            for (String standardUuid : control.getStandards().values()) {
                final IRStandard standard = version.getStandards().get(standardUuid);
                if (standard == null) {
                    failures.add("Control " + control.getRef() + ": standard " + standardUuid + " is not in the version");
                } else if (version.getSupportedStandards().values().stream().noneMatch(s -> s.getSupportedStandardRef().equals(standard.getSupportedStandardRef()))) {
                    failures.add("Control " + control.getRef() + ": standard " + standard.getStandardRef() + " names no supported standard "
                            + standard.getSupportedStandardRef());
                }
            }
        }
        return failures;
    }

    /**
     * Reports each uuid absent from the version's reference map. The owner label keeps messages
     * from threats, controls and tests apart.
     */
    private static void checkReferences(ILEVersion version, String owner, Collection<String> referenceUuids, List<String> failures) {
        for (String uuid : referenceUuids) {
            if (!version.getReferences().containsKey(uuid)) {
                failures.add(owner + ": reference " + uuid + " is not in the version");
            }
        }
    }

    /**
     * Not static, since it needs libraryService. Only items flagged as errors count, so a risk
     * pattern whose items carry no error flag adds nothing.
     */
    private List<String> testMitigation(String versionRef, IRLibrary lib) {
        final List<String> failures = new ArrayList<>();
        for (IRMitigationRiskPattern rp : libraryService.checkMitigation(versionRef, lib.getRef()).getRiskPatterns()) {
            for (IRMitigationItem item : rp.getThreats()) {
                if (item.isError()) {
                    failures.add("Risk pattern " + rp.getRef() + ": " + item.getMessage());
                }
            }
        }
        return failures;
    }
}
