/*
 * Spring component that exposes the library-level operations of a version, each forwarding to the
 * one injected LibraryService and returning its result untouched. Every call names its target by a
 * version reference plus a library reference, and the service resolves both and decides what
 * happens when either is unknown. The methods split into library-wide work (report, rules graph,
 * mitigation check and balancing, export, update) and list, add, update and delete for three
 * element kinds: component definitions, risk patterns and relations. The facade keeps nothing
 * between calls.
 */
package com.evnodor.editor.facades;

import com.evnodor.editor.models.elements.IRComponentDefinition;
import com.evnodor.editor.models.elements.IRRelation;
import com.evnodor.editor.models.elements.IRRiskPattern;
import com.evnodor.editor.models.graph.Graph;
import com.evnodor.editor.models.reports.IRLibraryReport;
import com.evnodor.editor.models.reports.IRMitigationReport;
import com.evnodor.editor.models.request.ComponentRequest;
import com.evnodor.editor.models.request.LibraryUpdateRequest;
import com.evnodor.editor.models.request.RelationRequest;
import com.evnodor.editor.models.request.RiskPatternRequest;
import com.evnodor.editor.services.LibraryService;

import java.util.Collection;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
public class LibraryFacade {

    private final LibraryService libraryService;


    public IRLibraryReport createLibraryReport(String versionRef, String libraryRef) {
        return libraryService.createLibraryReport(versionRef,libraryRef);
    }

    public Graph createRulesGraph(String versionRef, String libraryRef) {
        return libraryService.createRulesGraph(versionRef,libraryRef);
    }

    public IRMitigationReport checkMitigation(String versionRef, String libraryRef) {
        return libraryService.checkMitigation(versionRef,libraryRef);
    }

    /**
     * Returns nothing, so a caller who wants to see the effect must read the library again, for
     * example through checkMitigation or createLibraryReport.
     */
    public void balanceMitigation(String versionRef, String libraryRef) {
        libraryService.balanceMitigation(versionRef,libraryRef);
    }

    /**
     * The format string is passed through as given, and LibraryService decides which values it
     * accepts.
     */
    public void exportLibrary(String versionRef, String libraryRef, String format) {
        libraryService.exportLibrary(versionRef,libraryRef,format);
    }

    /**
     * The whole update arrives as one LibraryUpdateRequest, unlike the element methods below,
     * which act on one component, risk pattern or relation at a time.
     */
    public void updateLibrary(String versionRef, String libraryRef, LibraryUpdateRequest newLib) {
        libraryService.updateLibrary(versionRef,libraryRef,newLib);
    }

    public Collection<IRComponentDefinition> listComponents(String versionRef, String library) {
       return libraryService.listComponents(versionRef, library);
    }

    /**
     * Adds take a request object and return the element the service built from it.
     */
    public IRComponentDefinition addComponent(String versionRef, String lib, ComponentRequest comp) {
        return libraryService.addComponent(versionRef,lib,comp);
    }

    /**
     * Component and relation updates take the full element, whereas risk-pattern updates take a
     * RiskPatternRequest.
     */
    public IRComponentDefinition  updateComponent(String versionRef, String lib, IRComponentDefinition  newComp) {
        return libraryService.updateComponent(versionRef,lib,newComp);
    }

    /**
     * Deletes take the element object itself rather than an identifier and return nothing.
     */
    public void deleteComponent(String versionRef, String lib, IRComponentDefinition comp) {
         libraryService.deleteComponent(versionRef,lib,comp);
    }

    public Collection<IRRiskPattern> listRiskPatterns(String versionRef, String library) {
        return libraryService.listRiskPatterns(versionRef, library);
    }

    public IRRiskPattern addRiskPattern(String versionRef, String libraryRef, RiskPatternRequest rp) {
        return libraryService.addRiskPattern(versionRef,libraryRef,rp);
    }

    public IRRiskPattern updateRiskPattern(String versionRef, String lib, RiskPatternRequest newRp) {
        return libraryService.updateRiskPattern(versionRef,lib,newRp);
    }

    public void deleteRiskPattern(String versionRef, String lib, IRRiskPattern rp) {
        libraryService.deleteRiskPattern(versionRef,lib,rp);
    }

    public Collection<IRRelation> listRelations(String versionRef, String library) {
        return libraryService.listRelations(versionRef,library);
    }

    public IRRelation addRelation(String versionRef, String lib, RelationRequest rel) {
        return libraryService.addRelation(versionRef,lib,rel);
    }

    public IRRelation updateRelation(String versionRef, String lib, IRRelation newRel) {
        return libraryService.updateRelation(versionRef,lib,newRel);
    }

    public void deleteRelation(String versionRef, String lib, IRRelation rel) {
        libraryService.deleteRelation(versionRef,lib,rel);
    }
}
