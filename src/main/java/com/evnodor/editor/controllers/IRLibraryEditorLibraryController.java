/*
 * Exposes spellcheck and rule-testing HTTP endpoints for one library in one version, and every
 * handler passes the two path variables straight to the injected service. The suggestion and
 * new-word handlers wrap the service result in a 200 response, while the fix and rule-test
 * handlers hand a success flag and a payload to ResponseManager. The only state is the service
 * reference set in the constructor.
 */
package com.evnodor.editor.controllers;

import com.evnodor.editor.models.reports.IRSpellCheckItem;
import com.evnodor.editor.services.LibraryService;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST endpoints for one library inside one version, addressed by versionRef and libraryRef in the
 * path. The work is delegated to the library service.
 */
@RestController
public class IRLibraryEditorLibraryController {

    private static final Logger logger = LogManager.getLogger(IRLibraryEditorLibraryController.class);

    private LibraryService libraryService;

    /**
     * Spring supplies the service through this constructor, so the field is assigned before any
     * request reaches a handler.
     */
    @Autowired
    public IRLibraryEditorLibraryController(LibraryService service) {
        libraryService = service;
    }

    @GetMapping(value = "/version/{versionRef}/{libraryRef}/spellcheck/suggestions")
    public ResponseEntity<Object> getSuggestionsForMispelledText(@PathVariable String versionRef, @PathVariable String libraryRef){
        return ResponseEntity.ok(libraryService.getSuggestions(versionRef, libraryRef));
    }

    @GetMapping(value = "/version/{versionRef}/{libraryRef}/spellcheck/newWords")
    public ResponseEntity<Object> getListOfNewPossibleWords(@PathVariable String versionRef, @PathVariable String libraryRef){
        return ResponseEntity.ok(libraryService.getListOfNewPossibleWords(versionRef, libraryRef));
    }

    @PostMapping(value = "/version/{versionRef}/{libraryRef}/spellcheck/fix")
    public ResponseEntity<Object> fixMispelledWord(@PathVariable String versionRef, @PathVariable String libraryRef, @RequestBody IRSpellCheckItem item){
        boolean result = libraryService.fixMispelledWord(versionRef, libraryRef, item);
        // Suggestions are fetched after the fix call has run, so the payload is read once the fix
        // attempt is done, whatever its flag.
        return ResponseManager.response(result, libraryService.getSuggestions(versionRef, libraryRef));
    }

    @GetMapping(value = "/version/{versionRef}/{libraryRef}/testRules")
    public ResponseEntity<Object> testRules(@PathVariable String versionRef, @PathVariable String libraryRef){
        Set<String> result = libraryService.testRules(versionRef, libraryRef);
        // The flag is true only for an empty set; two returned entries give false with those two
        // entries as the body.
        return ResponseManager.response(result.size() == 0, result);
    }
}
