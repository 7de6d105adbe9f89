package com.evnodor.editor.controllers;

import com.evnodor.editor.models.elements.IRComponentDefinition;
import com.evnodor.editor.models.elements.IRLibrary;
import com.evnodor.editor.models.elements.IRRelation;
import com.evnodor.editor.models.elements.IRRiskPattern;
import com.evnodor.editor.models.graph.Graph;
import com.evnodor.editor.models.reports.IRLibraryReport;
import com.evnodor.editor.models.reports.IRSpellCheckItem;
import com.evnodor.editor.services.IRLibraryEditorLibraryService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST endpoints for one library inside one version, addressed by versionRef and libraryRef in the
 * path. Request bodies are parsed here as raw JSON text and the work is delegated to the library
 * service.
 */
@RestController
public class IRLibraryEditorLibraryController {

    private static final Logger logger = LogManager.getLogger(IRLibraryEditorLibraryController.class);

    /**
     * Assigned once through the constructor, which Spring calls with the service bean.
     */
    private IRLibraryEditorLibraryService libraryService;

    @Autowired
    public IRLibraryEditorLibraryController(IRLibraryEditorLibraryService service) {
        libraryService = service;
    }

    // Libraries Top Level Items

    @GetMapping(value = "/version/{versionRef}/{libraryRef}/report")
    public ResponseEntity<IRLibraryReport> getVersionReport(@PathVariable String versionRef, @PathVariable String libraryRef){
        // The report is built by the service from versionRef and libraryRef, not from a library
        // fetched in this controller.
        return ResponseEntity.ok(libraryService.createLibraryReport(versionRef, libraryRef));
    }

    @GetMapping(value = "/version/{versionRef}/{libraryRef}/export/{format}")
    public ResponseEntity<Object> exportLibrary(@PathVariable String versionRef, @PathVariable String libraryRef, @PathVariable String format){
        // Format is passed through unchanged. Whatever the service returns is wrapped by
        // ResponseManager.simpleResponse.
        return ResponseManager.simpleResponse(libraryService.exportLibrary(versionRef, libraryRef, format));
    }

    @GetMapping(value = "/version/{versionRef}/{libraryRef}/getRulesGraph")
    public ResponseEntity<Graph> getRulesGraph(@PathVariable String versionRef, @PathVariable String libraryRef){
        return ResponseEntity.ok(libraryService.createRulesGraph(versionRef, libraryRef));
    }

    @GetMapping(value = "/version/{versionRef}/{libraryRef}/checkMitigation")
    public ResponseEntity<Object> checkMitigation(@PathVariable String versionRef, @PathVariable String libraryRef){
        return ResponseEntity.ok(libraryService.checkMitigation(versionRef, libraryRef));
    }

    @GetMapping(value = "/version/{versionRef}/{libraryRef}/balanceMitigation")
    public ResponseEntity<Object> balanceMitigation(@PathVariable String versionRef, @PathVariable String libraryRef){
        libraryService.balanceMitigation(versionRef, libraryRef);
        // Balancing runs first so the mitigation check returned reflects the library after
        // balancing, not before.
        return ResponseEntity.ok(libraryService.checkMitigation(versionRef, libraryRef));
    }

    @PostMapping(value = "/version/{versionRef}/{libraryRef}/update")
    public ResponseEntity<IRLibraryReport> updateLibrary(@PathVariable String versionRef, @PathVariable String libraryRef, @RequestBody String body) {
        // A body that is not a JSON object makes this constructor throw before any update is
        // attempted.
        JSONObject json = new JSONObject(body);

        IRLibrary oldLib = new IRLibrary(json.getString("oldRef"), json.getString("oldName"), json.getString("oldDesc"), json.getString("oldRevision"), json.getString("oldFilename"), json.getString("oldEnabled"));
        IRLibrary newLib = new IRLibrary(json.getString("newRef"), json.getString("newName"), json.getString("newDesc"), json.getString("newRevision"), json.getString("newFilename"), json.getString("newEnabled"));
        if (libraryService.updateLibrary(versionRef, libraryRef, oldLib, newLib)) {
            // The report is built from the library fetched again by the path's libraryRef after
            // the update.
            return ResponseEntity.ok
                    (libraryService.getLibraryFromVersion(versionRef, libraryRef).createLibraryReport());
        }

        // A rejected update answers 400 with no body.
        return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
    }

    // Relations Top Level Items

    @GetMapping(value = "/version/{versionRef}/{libraryRef}/relation/list")
    public ResponseEntity<HashMap<String, List<IRRelation>>> listRelations(@PathVariable String versionRef, @PathVariable String libraryRef) {
        return ResponseEntity.status(HttpStatus.OK).body(libraryService.getRelationsInLibrary(versionRef, libraryRef));
    }

    @GetMapping(value = "/version/{versionRef}/{libraryRef}/relation/{riskPattern}")
    public ResponseEntity<List<IRRelation>> listRelationsForRiskPattern(@PathVariable String versionRef, @PathVariable String libraryRef, @PathVariable String riskPattern) {
        return ResponseEntity.status(HttpStatus.OK).body(libraryService.getRelationsForRiskPattern(versionRef, libraryRef, riskPattern));
    }

    @PostMapping(value = "/version/{versionRef}/{libraryRef}/relation/add")
    public ResponseEntity<Object> addRelation(@PathVariable String versionRef, @PathVariable String libraryRef, @RequestBody String body) {
        JSONObject json = new JSONObject(body);

        String riskPattern = json.getString("riskPatternRef");
        String usecaseRef = json.getString("usecaseRef");
        // Only riskPatternRef and usecaseRef are required. The other parts of the relation default
        // to "" when absent.
        String threatRef = json.has("threatRef") ? json.getString("threatRef") : "";
        // weaknessRef is read only when threatRef is also present. Otherwise it stays "", even if
        // the body sends it.
        String weaknessRef = json.has("threatRef") && json.has("weaknessRef") ? json.getString("weaknessRef") : "";
        // controlRef and mitigation are taken together only when threatRef, controlRef and
        // mitigation are all present. If any of the three is missing, both become "".
        String controlRef = json.has("threatRef") && json.has("controlRef") && json.has("mitigation") ? json.getString("controlRef") : "";
        String mitigation = json.has("threatRef") && json.has("controlRef") && json.has("mitigation") ? json.getString("mitigation") : "";

        IRRelation rel = new IRRelation(usecaseRef, threatRef, weaknessRef, controlRef, mitigation);
        boolean result = libraryService.addRelation(versionRef, libraryRef, riskPattern, rel);
        if (!result) {
            logger.error("Couldn't create relation: " + rel);
        }
        return ResponseManager.response(result, null);
    }

    @PostMapping(value = "/version/{versionRef}/{libraryRef}/relation/update")
    public ResponseEntity<Object> updateRelation(@PathVariable String versionRef, @PathVariable String libraryRef, @RequestBody String body) {
        JSONObject json = new JSONObject(body);

        String riskPattern = json.getString("riskPatternRef");
        // Unlike add, every part of both relations is required here, including weakness, control
        // and mitigation.
        IRRelation oldRel = new IRRelation(json.getString("oldUsecaseRef"), json.getString("oldThreatRef"), json.getString("oldWeaknessRef"), json.getString("oldControlRef"), json.getString("oldMitigation"));
        IRRelation newRel = new IRRelation(json.getString("newUsecaseRef"), json.getString("newThreatRef"), json.getString("newWeaknessRef"), json.getString("newControlRef"), json.getString("newMitigation"));
        boolean result = libraryService.updateRelation(versionRef, libraryRef, riskPattern, oldRel, newRel);

        if (!result) {
            logger.error("Couldn't update relation: " + json.getString("ref"));
        }

        return ResponseManager.response(result, null);
    }

    @PostMapping(value = "/version/{versionRef}/{libraryRef}/relation/delete")
    public ResponseEntity<Object> deleteRelation(@PathVariable String versionRef, @PathVariable String libraryRef, @RequestBody String body) {
        // The body must be a JSON array of relation objects, one per relation to delete.
        JSONArray array = new JSONArray(body);
        boolean success = true;

        // Each element is handled on its own. A failed delete does not stop the loop or undo
        // earlier deletes, and it only turns the overall result false. An empty array yields
        // success.
        for (Iterator it = array.iterator(); it.hasNext(); ) {
            // Every array element must be a JSON object, or the cast throws.
            JSONObject json = (JSONObject) it.next();

            String riskPattern = json.getString("riskPatternRef");
            // Deletion requires every relation field explicitly, even ones add would default to
            // "".
            String usecaseRef = json.getString("usecaseRef");
            String threatRef = json.getString("threatRef");
            String weaknessRef = json.getString("weaknessRef");
            String controlRef = json.getString("controlRef");
            String mitigation = json.getString("mitigation");

            IRRelation rel = new IRRelation(usecaseRef, threatRef, weaknessRef, controlRef, mitigation);
            boolean result = libraryService.deleteRelation(versionRef, libraryRef, riskPattern, rel);

            if(!result) {
                success = false;
                logger.error("Couldn't delete component: " + json.getString("ref"));
            }
        }

        return ResponseManager.response(success, null);
    }

    //Risk Patterns Top Level Items

    @GetMapping(value = "/version/{versionRef}/{libraryRef}/riskPattern/list")
    public ResponseEntity<Object> listRiskPatterns(@PathVariable String versionRef, @PathVariable String libraryRef) {
        // Only the map's values are returned, so the client receives the risk patterns without
        // their keys.
        return ResponseEntity.status(HttpStatus.OK).body(libraryService.getRiskPatternsInLibrary(versionRef, libraryRef).values());
    }

    @PostMapping(value = "/version/{versionRef}/{libraryRef}/riskPattern/add")
    public ResponseEntity<Object> addRiskPattern(@PathVariable String versionRef, @PathVariable String libraryRef, @RequestBody String body) {
        JSONObject json = new JSONObject(body);
        // A new risk pattern always starts with an empty description, and any desc in the body is
        // ignored.
        IRRiskPattern comp = new IRRiskPattern(json.getString("ref"), json.getString("name"), "");

        boolean result = libraryService.addRiskPattern(versionRef, libraryRef, comp);
        if (!result) {
            logger.error("Couldn't create risk pattern: " + json.getString("ref"));
        }

        return ResponseManager.response(result, null);
    }

    @PostMapping(value = "/version/{versionRef}/{libraryRef}/riskPattern/update")
    public ResponseEntity<Object> updateRiskPattern(@PathVariable String versionRef, @PathVariable String libraryRef, @RequestBody String body) {
        JSONObject json = new JSONObject(body);

        // The existing risk pattern is given only by its ref, with name and description left
        // blank.
        IRRiskPattern oldRp = new IRRiskPattern(json.getString("oldRef"), "", "");
        IRRiskPattern newRp = new IRRiskPattern(json.getString("newRef"), json.getString("newName"), json.getString("newDesc"));
        boolean result = libraryService.updateRiskPattern(versionRef, libraryRef, oldRp, newRp);

        if (!result) {
            logger.error("Couldn't update risk pattern: " + json.getString("ref"));
        }

        return ResponseManager.response(result, null);
    }

    @PostMapping(value = "/version/{versionRef}/{libraryRef}/riskPattern/update/spellcheck")
    public ResponseEntity<Object> updateRiskPatternSpellcheck(@PathVariable String versionRef, @PathVariable String libraryRef, @RequestBody String body) {
        JSONObject json = new JSONObject(body);

        // Only the new values are sent. There is no old risk pattern passed alongside.
        IRRiskPattern newRp = new IRRiskPattern(json.getString("newRef"), json.getString("newName"), json.getString("newDesc"));
        boolean result = libraryService.updateRiskPatternSpellcheck(versionRef, libraryRef, newRp);

        if (!result) {
            logger.error("Couldn't update risk pattern: " + json.getString("ref"));
        }

        return ResponseManager.response(result, null);
    }

    @PostMapping(value = "/version/{versionRef}/{libraryRef}/riskPattern/delete")
    public ResponseEntity<Object> deleteRiskPattern(@PathVariable String versionRef, @PathVariable String libraryRef, @RequestBody String body) {
        // The body must be a JSON array, one object per risk pattern with ref, name and desc.
        JSONArray array = new JSONArray(body);
        boolean success = true;

        // Each risk pattern is deleted independently. One failure does not stop the rest or roll
        // back deletes already made, and an empty array reports success.
        for (Iterator it = array.iterator(); it.hasNext(); ) {
            JSONObject json = (JSONObject) it.next();
            IRRiskPattern rp = new IRRiskPattern(json.getString("ref"), json.getString("name"), json.getString("desc"));

            boolean result = libraryService.deleteRiskPattern(versionRef, libraryRef, rp);

            if(!result) {
                success = false;
                logger.error("Couldn't delete risk pattern: " + json.getString("ref"));
            }
        }

        return ResponseManager.response(success, null);
    }

    //Components Top Level Items

    @GetMapping(value = "/version/{versionRef}/{libraryRef}/component/list")
    public ResponseEntity<Object> listComponents(@PathVariable String versionRef, @PathVariable String libraryRef) {
        // Components are read straight from the library object returned for this version and
        // library.
        return ResponseEntity.status(HttpStatus.OK).body(libraryService.getLibraryFromVersion(versionRef, libraryRef).getComponentDefinitions());
    }

    @PostMapping(value = "/version/{versionRef}/{libraryRef}/component/add")
    public ResponseEntity<Object> addComponent(@PathVariable String versionRef, @PathVariable String libraryRef, @RequestBody String body) {
        JSONObject json = new JSONObject(body);
        String desc = "";
        // desc is optional here and defaults to "". The other four fields are required.
        if(json.has("desc")){
            desc = json.getString("desc");
        }

        IRComponentDefinition comp = new IRComponentDefinition(json.getString("ref"), json.getString("name"), desc, json.getString("categoryRef"), json.getString("visible"));

        boolean result = libraryService.addComponent(versionRef, libraryRef, comp);
        if (!result) {
            logger.error("Couldn't create component: " + json.getString("ref"));
        }

        return ResponseManager.response(result, null);
    }

    @PostMapping(value = "/version/{versionRef}/{libraryRef}/component/update")
    public ResponseEntity<Object> updateComponent(@PathVariable String versionRef, @PathVariable String libraryRef, @RequestBody String body) {
        JSONObject json = new JSONObject(body);

        // Both old and new components need all five fields. getString throws if any is missing.
        IRComponentDefinition oldComp = new IRComponentDefinition(json.getString("oldRef"), json.getString("oldName"), json.getString("oldDesc"), json.getString("oldCategory"), json.getString("oldVisible"));
        IRComponentDefinition newComp = new IRComponentDefinition(json.getString("newRef"), json.getString("newName"), json.getString("newDesc"), json.getString("newCategory"), json.getString("newVisible"));
        boolean result = libraryService.updateComponent(versionRef, libraryRef, oldComp, newComp);

        if (!result) {
            logger.error("Couldn't update component: " + json.getString("ref"));
        }

        return ResponseManager.response(result, null);
    }

    @PostMapping(value = "/version/{versionRef}/{libraryRef}/component/delete")
    public ResponseEntity<Object> deleteComponent(@PathVariable String versionRef, @PathVariable String libraryRef, @RequestBody String body) {
        // The body must be a JSON array, one object per component with ref, name, categoryRef and
        // visible.
        JSONArray array = new JSONArray(body);
        boolean success = true;

        // Each component is deleted independently. Earlier deletes stay applied when a later one
        // fails, and an empty array reports success.
        for (Iterator it = array.iterator(); it.hasNext(); ) {
            JSONObject json = (JSONObject) it.next();
            // The description is left blank for deletion, and any desc in the body is ignored.
            IRComponentDefinition comp = new IRComponentDefinition(json.getString("ref"), json.getString("name"), "", json.getString("categoryRef"), json.getString("visible"));

            boolean result = libraryService.deleteComponent(versionRef, libraryRef, comp);

            if(!result) {
                success = false;
                logger.error("Couldn't delete component: " + json.getString("ref"));
            }
        }

        return ResponseManager.response(success, null);
    }

    //Components Risk Patterns Items

    @PostMapping(value = "/version/{versionRef}/{libraryRef}/component/rp/add")
    public ResponseEntity<Object> addRiskPatternToComponent(@PathVariable String versionRef, @PathVariable String libraryRef, @RequestBody String body) {
        // The body must be a JSON array of objects, each holding compRef and rp.
        JSONArray array = new JSONArray(body);
        boolean success = true;

        // Each compRef/rp pair is attached independently. The result is false if any pair failed,
        // and pairs already attached remain.
        for (Iterator it = array.iterator(); it.hasNext(); ) {
            JSONObject json = (JSONObject) it.next();

            boolean result = libraryService.addRiskPatternToComponent(versionRef, libraryRef, json.getString("compRef"), json.getString("rp"));
            if(!result){
                success = false;
                logger.error("Couldn't create risk pattern on component: " + json.getString("compRef"));
            }
        }

        return ResponseManager.response(success, null);
    }

    @PostMapping(value = "/version/{versionRef}/{libraryRef}/component/rp/delete")
    public ResponseEntity<Object> deleteRiskPatternFromComponent(@PathVariable String versionRef, @PathVariable String libraryRef, @RequestBody String body) {
        JSONArray array = new JSONArray(body);
        boolean success = true;

        // Each compRef/rp pair is detached independently, with no rollback when a later pair
        // fails. An empty array reports success.
        for (Iterator it = array.iterator(); it.hasNext(); ) {
            JSONObject json = (JSONObject) it.next();

            boolean result = libraryService.deleteRiskPatternFromComponent(versionRef, libraryRef, json.getString("compRef"), json.getString("rp"));
            if(!result){
                success = false;
                logger.error("Couldn't delete risk pattern on component: " + json.getString("compRef"));
            }
        }

        return ResponseManager.response(success, null);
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
        // Suggestions are fetched again after the fix so the caller gets the refreshed list. They
        // are returned whether or not the fix succeeded.
        return ResponseManager.response(result, libraryService.getSuggestions(versionRef, libraryRef));
    }

    @GetMapping(value = "/version/{versionRef}/{libraryRef}/testRules")
    public ResponseEntity<Object> testRules(@PathVariable String versionRef, @PathVariable String libraryRef){
        Set<String> result = libraryService.testRules(versionRef, libraryRef);
        // The rule test passes only when testRules returns an empty set. The set itself is sent
        // back as the payload either way.
        return ResponseManager.response(result.size() == 0, result);
    }
}
