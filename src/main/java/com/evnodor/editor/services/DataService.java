/*
 * Keeps one project in memory and lets callers validate and store it, look up, add and remove its
 * versions and libraries, and build reports from them. As a Spring service bean, the project it
 * holds is shared by every caller that injects the service. setProject must run first, because
 * every other method reads the project field without a null check. getRelationsInTree turns a
 * library's flat relation records into a nested risk pattern tree, and the report methods combine
 * per-version counts with each library's own report.
 */
package com.evnodor.editor.services;

import com.evnodor.editor.configuration.Safety;
import com.evnodor.editor.exceptions.ILEException;
import com.evnodor.editor.models.ILEProject;
import com.evnodor.editor.models.ILEVersion;
import com.evnodor.editor.models.IRBaseElement;
import com.evnodor.editor.models.elements.IRControlItem;
import com.evnodor.editor.models.elements.IRLibrary;
import com.evnodor.editor.models.elements.IRRelation;
import com.evnodor.editor.models.elements.IRRiskPatternItem;
import com.evnodor.editor.models.elements.IRThreatItem;
import com.evnodor.editor.models.elements.IRUseCaseItem;
import com.evnodor.editor.models.elements.IRWeaknessItem;
import com.evnodor.editor.models.reports.IRLibraryReport;
import com.evnodor.editor.models.reports.IRProjectReport;
import com.evnodor.editor.models.reports.IRVersionReport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import lombok.Getter;

import org.springframework.stereotype.Service;

@Service
@Getter
public class DataService {

    /**
     * Null until setProject succeeds; it is the only state, and every lookup, change and report
     * goes through it.
     */
    private ILEProject project;


    /**
     * A rejected ref throws before the assignment, so the previous project stays in place; a null
     * argument fails with NullPointerException at getRef.
     */
    public void setProject(ILEProject project) {
        // Check that project.ref is a safe string
        if (!Safety.isSafeInput(project.getRef())) {
            throw new ILEException("Project name is not valid. Project names must be alphanumeric w/o hyphen");
        }
        this.project = project;
    }


    /**
     * Gives null for an unknown version; getLibrary, putLibrary, removeLibrary and
     * createVersionReport use that result directly, so an unknown version makes them throw
     * NullPointerException.
     */
    public ILEVersion getVersion(String version) {
        return this.project.getVersions().get(version);
    }


    public IRLibrary getLibrary(String version, String library) {
        return this.project.getVersions().get(version).getLibraries().get(library);
    }


    /**
     * Like getVersion, but an unknown version is refused with ILEException.
     */
    public ILEVersion getExistingVersion(String version) {
        // Relies on getVersion returning null for an unknown key.
        final ILEVersion v = getVersion(version);
        if (v == null) {
            throw new ILEException("Version not found: " + version);
        }
        return v;
    }


    /**
     * An unknown library of the version is refused with ILEException.
     */
    public IRLibrary getExistingLibrary(ILEVersion version, String library) {
        final IRLibrary l = version.getLibrary(library);
        if (l == null) {
            throw new ILEException("Library not found: " + library);
        }
        return l;
    }


    public void putVersion(ILEVersion version) {

        // The duplicate check runs before the safety check, so an unsafe name that is already
        // present is reported as "Version already exists".
        if (this.project.getVersions().containsKey(version.getVersion())) {
            throw new ILEException("Version already exists");
        }

        // Check that version.version is a safe string
        if (!Safety.isSafeInput(version.getVersion())) {
            throw new ILEException("Version name is not valid. Version names must be alphanumeric w/o hyphen");
        }
        this.project.getVersions().put(version.getVersion(), version);
    }


    /**
     * The library ref is not passed through Safety, and a library with the same ref replaces the
     * existing one.
     */
    public void putLibrary(String version, IRLibrary library) {
        ILEVersion v = this.project.getVersions().get(version);
        v.getLibraries().put(library.getRef(), library);
    }


    /**
     * Removing an unknown version changes nothing.
     */
    public void removeVersion(String version) {
        this.project.getVersions().remove(version);
    }


    public void removeLibrary(String version, String library) {
        this.project.getVersions().get(version).getLibraries().remove(library);
    }


    /*
     * Create tree of relations (relations: riskpattern -> usecase -> threat + weakness -> control)
     */
    public HashMap<String, IRRiskPatternItem> getRelationsInTree(IRLibrary lib) {

        // Keyed by risk pattern ref; each relation adds at most one path down this tree.
        HashMap<String, IRRiskPatternItem> riskPatterns = new HashMap<>();

        for (IRRelation r : lib.getRelations().values()) {
            // Read the relation's references
            String rpRef = r.getRiskPatternUuid();
            String uRef = r.getUsecaseUuid();
            String tRef = r.getThreatUuid();
            String wRef = r.getWeaknessUuid();
            String cRef = r.getControlUuid();
            String mit = r.getMitigation();
            IRRiskPatternItem rp;

            // Find or init a "RiskPattern" element
            if (!riskPatterns.containsKey(rpRef)) {
                rp = new IRRiskPatternItem(rpRef);
                riskPatterns.put(rp.getRef(), rp);
            } else {
                rp = riskPatterns.get(rpRef);
            }

            // Skip relations without a usecase reference
            if (!"".equals(uRef)) {
                IRUseCaseItem uc;

                // Find or init a "UseCase" element
                if (!rp.getUsecases().containsKey(uRef)) {
                    uc = new IRUseCaseItem(uRef);
                    rp.getUsecases().put(uc.getRef(), uc);
                } else {
                    uc = rp.getUsecases().get(uRef);
                }

                // Skip relations without a threat reference
                if (!"".equals(tRef)) {
                    IRThreatItem t;

                    // Find or init a "Threat" element
                    if (!uc.getThreats().containsKey(tRef)) {
                        t = new IRThreatItem(tRef);
                        uc.getThreats().put(t.getRef(), t);
                    } else {
                        t = uc.getThreats().get(tRef);
                    }

                    // Match "weakness --> control" to a "Threat" element
                    if (!"".equals(wRef) && !"".equals(cRef)) {
                        if (!t.getWeaknesses().containsKey(wRef)) {
                            IRWeaknessItem w = new IRWeaknessItem(wRef);
                            IRControlItem c = new IRControlItem(cRef, mit);
                            w.getControls().put(c.getRef(), c);
                            t.getWeaknesses().put(wRef, w);
                        } else {
                            // A later relation with the same weakness and control refs replaces
                            // the earlier control, so the last mitigation read wins.
                            IRControlItem c = new IRControlItem(cRef, mit);
                            t.getWeaknesses().get(wRef).getControls().put(c.getRef(), c);
                        }
                    }

                    // Handle orphaned controls
                    else if ("".equals(wRef) && !"".equals(cRef)) {
                        // Unlike weakness controls, an orphaned control keeps the mitigation of
                        // the first relation seen for that control ref.
                        if (!t.getOrphanedControls().containsKey(cRef)) {
                            IRControlItem c = new IRControlItem(cRef, mit);
                            t.getOrphanedControls().put(cRef, c);
                        }
                    }

                    // Handle controlless weaknesses
                    else if (!"".equals(wRef) && !t.getWeaknesses().containsKey(wRef)) {
                        IRWeaknessItem w = new IRWeaknessItem(wRef);
                        t.getWeaknesses().put(wRef, w);
                    }
                }
            }
        }

        return riskPatterns;
    }


    public IRProjectReport getProjectReport() {

        // The root carries only the project's ref, name and description; version reports are
        // appended below in the order of the versions map.
        IRProjectReport projectReport = new IRProjectReport(new IRBaseElement(project.getRef(), project.getName(), project.getDesc()));

        for (ILEVersion v : project.getVersions().values()) {
            // An empty version still produces a report with zero counts and an empty library list.
            IRVersionReport versionReport = createVersionReport(v.getVersion());
            List<IRLibraryReport> libraryReports = new ArrayList<>();
            for (IRLibrary l : v.getLibraries().values()) {
                IRLibraryReport libraryReport = createLibraryReport(v.getVersion(), l.getRef());
                libraryReports.add(libraryReport);
            }
            versionReport.setLibraryReport(libraryReports);
            projectReport.getVersionReports().add(versionReport);
        }


        return projectReport;
    }


    /**
     * Risk pattern, component and rule counts are summed over the version's libraries, while the
     * use case, threat, weakness, control, reference, standard and category counts come from the
     * version's own collections.
     */
    public IRVersionReport createVersionReport(String versionRef) {
        ILEVersion v = getVersion(versionRef);
        IRVersionReport versionReport = new IRVersionReport();
        versionReport.setVersion(v.getVersion());
        versionReport.setNumLibraries(v.getLibraries().size());
        // For example, two libraries holding 3 and 4 risk patterns give 7.
        versionReport.setNumRiskPatterns(v.getLibraries().values().stream().mapToInt(o -> o.getRiskPatterns().size()).sum());
        versionReport.setNumUsecases(v.getUsecases().size());
        versionReport.setNumThreats(v.getThreats().size());
        versionReport.setNumWeaknesses(v.getWeaknesses().size());
        versionReport.setNumControls(v.getControls().size());
        versionReport.setNumReferences(v.getReferences().size());
        versionReport.setNumStandards(v.getStandards().size());
        versionReport.setNumCategories(v.getCategories().size());
        versionReport.setNumComponents(v.getLibraries().values().stream().mapToInt(o -> o.getComponentDefinitions().size()).sum());
        versionReport.setNumRules(v.getLibraries().values().stream().mapToInt(o -> o.getRules().size()).sum());

        List<IRLibraryReport> libraryReports = new ArrayList<>();
        for (IRLibrary l : v.getLibraries().values()) {
            IRLibraryReport libraryReport = createLibraryReport(v.getVersion(), l.getRef());
            libraryReports.add(libraryReport);
        }
        versionReport.setLibraryReport(libraryReports);

        return versionReport;
    }


    public IRLibraryReport createLibraryReport(String versionRef, String libraryRef) {
        // Hands the work to the library's own report method; an unknown version or library ref
        // fails with NullPointerException, not ILEException.
        return getVersion(versionRef).getLibrary(libraryRef).createLibraryReport();
    }

}
