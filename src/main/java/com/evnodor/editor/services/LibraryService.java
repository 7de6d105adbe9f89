package com.evnodor.editor.services;

import com.evnodor.editor.facades.IOFacade;
import com.evnodor.editor.models.elements.IRComponentDefinition;
import com.evnodor.editor.models.elements.IRRelation;
import com.evnodor.editor.models.elements.IRRiskPattern;
import com.evnodor.editor.models.graph.Graph;
import com.evnodor.editor.models.reports.IRLibraryReport;
import com.evnodor.editor.models.reports.IRMitigationReport;
import com.evnodor.editor.models.reports.IRSpellCheckItem;
import com.evnodor.editor.models.request.ComponentRequest;
import com.evnodor.editor.models.request.LibraryUpdateRequest;
import com.evnodor.editor.models.request.RelationRequest;
import com.evnodor.editor.models.request.RiskPatternRequest;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * Spring service working on one library of a version held by DataService, looked up by versionRef
 * and libraryRef.
 */
@Service
@AllArgsConstructor
public class LibraryService {

    private static final Logger logger = LogManager.getLogger(LibraryService.class);
    private final DataService dataService;
    private final IOFacade ioFacade;
    private final SpellcheckService spellcheckService;

    public IRLibraryReport createLibraryReport(String versionRef, String libraryRef) {
        throw new UnsupportedOperationException("Library jobs: issue 6");
    }

    public void updateLibrary(String versionRef, String libraryRef, LibraryUpdateRequest request) {
        throw new UnsupportedOperationException("Library jobs: issue 6");
    }

    public Graph createRulesGraph(String versionRef, String libraryRef) {
        throw new UnsupportedOperationException("Library jobs: issue 6");
    }

    public IRMitigationReport checkMitigation(String versionRef, String libraryRef) {
        throw new UnsupportedOperationException("Library jobs: issue 6");
    }

    public void balanceMitigation(String versionRef, String libraryRef) {
        throw new UnsupportedOperationException("Library jobs: issue 6");
    }

    public void exportLibrary(String versionRef, String libraryRef, String format) {
        throw new UnsupportedOperationException("Library jobs: issue 6");
    }

    public Collection<IRComponentDefinition> listComponents(String versionRef, String libraryRef) {
        throw new UnsupportedOperationException("Library jobs: issue 6");
    }

    public IRComponentDefinition addComponent(String versionRef, String libraryRef, ComponentRequest request) {
        throw new UnsupportedOperationException("Library jobs: issue 6");
    }

    public IRComponentDefinition updateComponent(String versionRef, String libraryRef, IRComponentDefinition comp) {
        throw new UnsupportedOperationException("Library jobs: issue 6");
    }

    public void deleteComponent(String versionRef, String libraryRef, IRComponentDefinition comp) {
        throw new UnsupportedOperationException("Library jobs: issue 6");
    }

    public Collection<IRRiskPattern> listRiskPatterns(String versionRef, String libraryRef) {
        throw new UnsupportedOperationException("Library jobs: issue 6");
    }

    public IRRiskPattern addRiskPattern(String versionRef, String libraryRef, RiskPatternRequest request) {
        throw new UnsupportedOperationException("Library jobs: issue 6");
    }

    public IRRiskPattern updateRiskPattern(String versionRef, String libraryRef, RiskPatternRequest request) {
        throw new UnsupportedOperationException("Library jobs: issue 6");
    }

    public void deleteRiskPattern(String versionRef, String libraryRef, IRRiskPattern rp) {
        throw new UnsupportedOperationException("Library jobs: issue 6");
    }

    public Collection<IRRelation> listRelations(String versionRef, String libraryRef) {
        throw new UnsupportedOperationException("Library jobs: issue 6");
    }

    public IRRelation addRelation(String versionRef, String libraryRef, RelationRequest request) {
        throw new UnsupportedOperationException("Library jobs: issue 6");
    }

    public IRRelation updateRelation(String versionRef, String libraryRef, IRRelation rel) {
        throw new UnsupportedOperationException("Library jobs: issue 6");
    }

    public void deleteRelation(String versionRef, String libraryRef, IRRelation rel) {
        throw new UnsupportedOperationException("Library jobs: issue 6");
    }

    /***************************/
    /** RULE TESTS **/
    /***************************/
    public Set<String> testRules(String versionRef, String libraryRef) {
        throw new UnsupportedOperationException("Rule tests: issue 8");
    }

    /***************************/
    /** SPELLCHECK **/
    /***************************/
    public List<IRSpellCheckItem> getSuggestions(String versionRef, String libraryRef) {
        return spellcheckService.getSuggestions(dataService.getVersion(versionRef), dataService.getLibrary(versionRef, libraryRef));
    }

    public String getListOfNewPossibleWords(String versionRef, String libraryRef) {
        return spellcheckService.getListOfNewPossibleWords(dataService.getVersion(versionRef), dataService.getLibrary(versionRef, libraryRef));
    }

    public boolean fixMispelledWord(String versionRef, String libraryRef, IRSpellCheckItem item) {
        return spellcheckService.fixMispelledWord(dataService.getVersion(versionRef), dataService.getLibrary(versionRef, libraryRef), item);
    }
}
