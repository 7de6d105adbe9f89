/*
 * Maps the per-version HTTP API under /version onto VersionFacade, so each handler only binds path
 * variables and request bodies, forwards them, and wraps the result in a 200 response. The routes
 * fall into version-wide actions (save, clean, import, export, reload, report, suggestions) and
 * one block per element kind (libraries, references, categories, supported standards, standards,
 * controls, weaknesses, use cases and threats), mostly offering list, add, update and delete.
 * Extra routes link or unlink references and standards on controls, and references on weaknesses
 * and threats. The versionRef string is never checked here; resolving it is left to the facade.
 * Deletes, apart from the library one, take a JSON list and call the facade once for each element.
 */
package com.evnodor.editor.controllers;

import com.evnodor.editor.facades.VersionFacade;
import com.evnodor.editor.models.ILEVersion;
import com.evnodor.editor.models.elements.IRCategoryComponent;
import com.evnodor.editor.models.elements.IRControl;
import com.evnodor.editor.models.elements.IRLibrary;
import com.evnodor.editor.models.elements.IRReference;
import com.evnodor.editor.models.elements.IRStandard;
import com.evnodor.editor.models.elements.IRSupportedStandard;
import com.evnodor.editor.models.elements.IRThreat;
import com.evnodor.editor.models.elements.IRUseCase;
import com.evnodor.editor.models.elements.IRWeakness;
import com.evnodor.editor.models.reports.IRSuggestions;
import com.evnodor.editor.models.reports.IRVersionReport;
import com.evnodor.editor.models.request.CategoryRequest;
import com.evnodor.editor.models.request.ControlRequest;
import com.evnodor.editor.models.request.ControlUpdateRequest;
import com.evnodor.editor.models.request.LibraryRequest;
import com.evnodor.editor.models.request.ReferenceItemRequest;
import com.evnodor.editor.models.request.ReferenceRequest;
import com.evnodor.editor.models.request.StandardItemRequest;
import com.evnodor.editor.models.request.StandardRequest;
import com.evnodor.editor.models.request.SuggestionRequest;
import com.evnodor.editor.models.request.SupportedStandardRequest;
import com.evnodor.editor.models.request.ThreatRequest;
import com.evnodor.editor.models.request.ThreatUpdateRequest;
import com.evnodor.editor.models.request.UsecaseRequest;
import com.evnodor.editor.models.request.WeaknessRequest;

import java.util.Collection;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequiredArgsConstructor
public class VersionController {

    /**
     * The single shared collaborator, injected through the Lombok-generated constructor; every
     * handler in this class calls it exactly once, except the delete loops, which call it once per
     * element.
     */
    private final VersionFacade versionFacade;

    /**
     * Returns the whole version model; the list routes below each return only one kind of element
     * from it.
     */
    @GetMapping(value = "/version/{versionRef}")
    public ResponseEntity<ILEVersion> getVersion(@PathVariable String versionRef){
        return ResponseEntity.ok(versionFacade.getVersion(versionRef));
    }

    /**
     * Spring ranks this literal path above the {versionRef} pattern, so /version/list reaches this
     * handler rather than getVersion.
     */
    @GetMapping(value = "/version/list")
    public ResponseEntity<List<String>> listStoredVersions(){
        return ResponseEntity.ok(versionFacade.listStoredVersions());
    }

    @GetMapping(value = "/version/{versionRef}/save")
    public ResponseEntity<Void> saveVersion(@PathVariable String versionRef){
        // Saving is triggered by a GET with no body; the facade decides where and how the version
        // is written, and the response carries only the status.
        versionFacade.saveVersion(versionRef);
        return ResponseEntity.ok().build();
    }

    @GetMapping(value = "/version/{versionRef}/clean")
    public ResponseEntity<List<String>> cleanVersion(@PathVariable String versionRef){
        // Returns the facade's list of strings for the clean-up; an empty list is still sent with
        // 200.
        return ResponseEntity.ok(versionFacade.cleanVersion(versionRef));
    }

    @PostMapping(value = "/version/{versionRef}/import")
    public ResponseEntity<Void> importLibraryToVersion(@PathVariable String versionRef, @RequestParam("files") MultipartFile[] submissions ){
        versionFacade.importLibraryToVersion(versionRef, submissions);
        return ResponseEntity.ok().build();
    }

    @GetMapping(value = "/version/{versionRef}/import/folder")
    public ResponseEntity<Void> importLibrariesFromFolder(@PathVariable String versionRef){
        // Unlike the upload route, the request carries no files; the facade chooses the folder it
        // reads from.
        versionFacade.importLibrariesFromFolder(versionRef);
        return ResponseEntity.ok().build();
    }

    /**
     * The export format comes from the path and is passed unchanged.
     */
    @GetMapping(value = "/version/{versionRef}/export/{format}")
    public ResponseEntity<Void> exportVersionToFolder(@PathVariable("versionRef") String versionRef, @PathVariable String format){
        // versionRef is bound by explicit name and format by the parameter name; both reach the
        // facade as raw strings.
        versionFacade.exportVersionToFolder(versionRef, format);
        return ResponseEntity.ok().build();
    }

    @GetMapping(value = "/version/{versionRef}/quickreload")
    public ResponseEntity<Void> quickReload(@PathVariable String versionRef){
        // Delegates to quickReloadVersion; the response has no body, only the status.
        versionFacade.quickReloadVersion(versionRef);
        return ResponseEntity.ok().build();
    }

    @PostMapping(value = "/version/{versionRef}/suggestions")
    public ResponseEntity<IRSuggestions> getSuggestionsForElement(@PathVariable String versionRef, @RequestBody SuggestionRequest body ){
        // The body names an element kind and a reference, which are split into two separate
        // arguments, while the version comes from the path.
        return ResponseEntity.ok(versionFacade.getSuggestions(versionRef, body.getType(), body.getRef()));
    }

    @GetMapping(value = "/version/{versionRef}/fix/ascii")
    public ResponseEntity<Void> fixNonASCIIValues(@PathVariable("versionRef") String versionRef) {
        // Runs a version-wide rewrite through the facade and answers with an empty 200; which
        // values change is decided there.
        versionFacade.fixNonASCIIValues(versionRef);
        return ResponseEntity.ok().build();
    }

    @GetMapping(value = "/version/{versionRef}/report")
    public ResponseEntity<IRVersionReport> getVersionReport(@PathVariable String versionRef){
        // Builds the report on each request through createVersionReport rather than reading a
        // stored one.
        return ResponseEntity.ok(versionFacade.createVersionReport(versionRef));
    }

    @GetMapping(value = "/version/{versionRef}/library")
    public ResponseEntity<Collection<String>> listLibraries(@PathVariable String versionRef){
        // Libraries are listed as a collection of strings, not as library objects like the other
        // element kinds.
        return ResponseEntity.ok(versionFacade.listLibraries(versionRef));
    }

    @PostMapping(value = "/version/{versionRef}/library")
    public ResponseEntity<IRLibrary> createLibrary(@PathVariable String versionRef, @RequestBody LibraryRequest libraryRequest){
        // Only the library reference from the body is forwarded; the facade returns the created
        // IRLibrary.
        return ResponseEntity.ok(versionFacade.createLibrary(versionRef, libraryRequest.getLibraryRef()));
    }

    @PutMapping(value = "/version/{versionRef}/library")
    public ResponseEntity<Void> incrementLibraryRevision(@PathVariable String versionRef, @RequestBody LibraryRequest libraryRequest){
        // PUT on the library route does not replace the library; it only asks the facade to raise
        // that library's revision.
        versionFacade.incrementLibraryRevision(versionRef, libraryRequest.getLibraryRef());
        return ResponseEntity.ok().build();
    }

    @DeleteMapping(value = "/version/{versionRef}/library")
    public ResponseEntity<Void> deleteLibrary(@PathVariable String versionRef, @RequestBody LibraryRequest libraryRequest){
        // Unlike the other element deletes, this takes a single LibraryRequest, not a list, and
        // forwards only its reference.
        versionFacade.deleteLibrary(versionRef, libraryRequest.getLibraryRef());
        return ResponseEntity.ok().build();
    }

    @GetMapping(value = "/version/{versionRef}/reference")
    public ResponseEntity<Collection<IRReference>> listReferences(@PathVariable String versionRef){
        return ResponseEntity.ok(versionFacade.listReferences(versionRef));
    }
    /**
     * Fetches a single reference by uuid.
     */
    @GetMapping(value = "/version/{versionRef}/reference/{uuid}")
    public ResponseEntity<IRReference> getReference(@PathVariable String versionRef, @PathVariable String uuid){
        // The uuid is the raw path segment; what happens when no reference matches is up to the
        // facade.
        return ResponseEntity.ok(versionFacade.getReference(versionRef, uuid));
    }

    @PostMapping(value = "/version/{versionRef}/reference")
    public ResponseEntity<IRReference> addReference(@PathVariable String versionRef, @RequestBody ReferenceRequest body){
        return ResponseEntity.ok(versionFacade.addReference(versionRef, body));
    }

    @PutMapping(value = "/version/{versionRef}/reference")
    public ResponseEntity<IRReference> updateReference(@PathVariable String versionRef, @RequestBody IRReference body){
        return ResponseEntity.ok(versionFacade.updateReference(versionRef, body));
    }

    @DeleteMapping(value = "/version/{versionRef}/reference")
    public ResponseEntity<Void> deleteReferences(@PathVariable String versionRef, @RequestBody List<IRReference> body){
        // Deletes one reference per facade call, in list order; an empty list makes no call and
        // still returns 200, and an exception on one element stops the loop before the later
        // elements are passed on.
        for(IRReference o : body){
            versionFacade.deleteReference(versionRef, o);
        }
        return ResponseEntity.ok().build();
    }

    @GetMapping(value = "/version/{versionRef}/category")
    public ResponseEntity<Collection<IRCategoryComponent>> listCategories(@PathVariable String versionRef){
        return ResponseEntity.ok(versionFacade.listCategories(versionRef));
    }

    @PostMapping(value = "/version/{versionRef}/category")
    public ResponseEntity<IRCategoryComponent> addCategory(@PathVariable String versionRef, @RequestBody CategoryRequest body){
        return ResponseEntity.ok(versionFacade.addCategory(versionRef, body));
    }

    @PutMapping(value = "/version/{versionRef}/category")
    public ResponseEntity<IRCategoryComponent> updateCategory(@PathVariable String versionRef, @RequestBody IRCategoryComponent body){
        return ResponseEntity.ok(versionFacade.updateCategory(versionRef, body));
    }

    @DeleteMapping(value = "/version/{versionRef}/category")
    public ResponseEntity<Void> deleteCategory(@PathVariable String versionRef, @RequestBody List<IRCategoryComponent> body){
        for(IRCategoryComponent category : body){
            // Only each category's uuid is forwarded, so other fields in the posted objects are
            // ignored; the other list deletes pass whole elements to the facade.
            versionFacade.deleteCategory(versionRef, category.getUuid());
        }
        return ResponseEntity.ok().build();
    }

    @GetMapping(value = "/version/{versionRef}/supportedStandard")
    public ResponseEntity<Collection<IRSupportedStandard>> listSupportedStandards(@PathVariable String versionRef){
        return ResponseEntity.ok(versionFacade.listSupportedStandards(versionRef));
    }

    @PostMapping(value = "/version/{versionRef}/supportedStandard")
    public ResponseEntity<IRSupportedStandard> addSupportedStandard(@PathVariable String versionRef, @RequestBody SupportedStandardRequest body){
        return ResponseEntity.ok(versionFacade.addSupportedStandard(versionRef, body));
    }

    @PutMapping(value = "/version/{versionRef}/supportedStandard")
    public ResponseEntity<IRSupportedStandard> updateSupportedStandard(@PathVariable String versionRef, @RequestBody IRSupportedStandard body){
        return ResponseEntity.ok(versionFacade.updateSupportedStandard(versionRef, body));
    }

    @DeleteMapping(value = "/version/{versionRef}/supportedStandard")
    public ResponseEntity<Void> deleteSupportedStandard(@PathVariable String versionRef, @RequestBody List<IRSupportedStandard> body){
        for(IRSupportedStandard req : body){
            // Same per-element loop as the reference delete: each supported standard is passed
            // whole, one facade call at a time.
            versionFacade.deleteSupportedStandard(versionRef, req);
        }
        return ResponseEntity.ok().build();
    }

    @GetMapping(value = "/version/{versionRef}/standard")
    public ResponseEntity<Collection<IRStandard>> listStandards(@PathVariable String versionRef){
        return ResponseEntity.ok(versionFacade.listStandards(versionRef));
    }

    @PostMapping(value = "/version/{versionRef}/standard")
    public ResponseEntity<IRStandard> addStandard(@PathVariable String versionRef, @RequestBody StandardRequest body){
        return ResponseEntity.ok(versionFacade.addStandard(versionRef, body));
    }

    @PutMapping(value = "/version/{versionRef}/standard")
    public ResponseEntity<IRStandard> updateStandard(@PathVariable String versionRef, @RequestBody IRStandard body){
        return ResponseEntity.ok(versionFacade.updateStandard(versionRef, body));
    }

    @DeleteMapping(value = "/version/{versionRef}/standard")
    public ResponseEntity<Void> deleteStandard(@PathVariable String versionRef, @RequestBody List<IRStandard> body){
        for(IRStandard req : body){
            // Each standard is passed whole; the loop ends at the first exception, so later
            // standards in the body are not passed on.
            versionFacade.deleteStandard(versionRef, req);
        }
        return ResponseEntity.ok().build();
    }

    @GetMapping(value = "/version/{versionRef}/control")
    public ResponseEntity<Collection<IRControl>> listControls(@PathVariable String versionRef){
        return ResponseEntity.ok(versionFacade.listControls(versionRef));
    }

    @PostMapping(value = "/version/{versionRef}/control")
    public ResponseEntity<IRControl> addControl(@PathVariable String versionRef, @RequestBody ControlRequest body){
        return ResponseEntity.ok(versionFacade.addControl(versionRef, body));
    }

    @PutMapping(value = "/version/{versionRef}/control")
    public ResponseEntity<IRControl> updateControl(@PathVariable String versionRef, @RequestBody ControlUpdateRequest body){
        return ResponseEntity.ok(versionFacade.updateControl(versionRef, body));
    }

    @DeleteMapping(value = "/version/{versionRef}/control")
    public ResponseEntity<Void> deleteControls(@PathVariable String versionRef, @RequestBody List<IRControl> body){
        for(IRControl req : body){
            // Each control in the body is passed whole to the facade, one call per element, in
            // list order.
            versionFacade.deleteControl(versionRef, req);
        }
        return ResponseEntity.ok().build();
    }

    @PutMapping(value = "/version/{versionRef}/control/reference")
    public ResponseEntity<IRControl> addReferenceToControl(@PathVariable String versionRef, @RequestBody ReferenceItemRequest body){
        return ResponseEntity.ok(versionFacade.addReferenceToControl(versionRef, body));
    }

    @DeleteMapping(value = "/version/{versionRef}/control/reference")
    public ResponseEntity<IRControl> deleteReferenceFromControl(@PathVariable String versionRef,  @RequestBody ReferenceItemRequest body){
        return ResponseEntity.ok(versionFacade.deleteReferenceFromControl(versionRef, body));
    }

    @PutMapping(value = "/version/{versionRef}/control/standard")
    public ResponseEntity<IRControl> addStandardToControl(@PathVariable String versionRef, @RequestBody StandardItemRequest body){
        return ResponseEntity.ok(versionFacade.addStandardToControl(versionRef, body));
    }

    @DeleteMapping(value = "/version/{versionRef}/control/standard")
    public ResponseEntity<IRControl> deleteStandardFromControl(@PathVariable String versionRef, @RequestBody StandardItemRequest body){
        return ResponseEntity.ok(versionFacade.deleteStandardFromControl(versionRef, body));
    }

    @GetMapping(value = "/version/{versionRef}/weakness")
    public ResponseEntity<Collection<IRWeakness>> listWeaknesses(@PathVariable String versionRef){
        return ResponseEntity.ok(versionFacade.listWeaknesses(versionRef));
    }

    @PostMapping(value = "/version/{versionRef}/weakness")
    public ResponseEntity<IRWeakness> addWeakness(@PathVariable String versionRef, @RequestBody WeaknessRequest body){
        return ResponseEntity.ok(versionFacade.addWeakness(versionRef, body));
    }

    @PutMapping(value = "/version/{versionRef}/weakness")
    public ResponseEntity<IRWeakness> updateWeakness(@PathVariable String versionRef, @RequestBody WeaknessRequest body){
        // Update binds WeaknessRequest, the same type used to add, rather than IRWeakness.
        return ResponseEntity.ok(versionFacade.updateWeakness(versionRef, body));
    }

    @DeleteMapping(value = "/version/{versionRef}/weakness")
    public ResponseEntity<Void> deleteWeakness(@PathVariable String versionRef, @RequestBody List<IRWeakness> body){
        for(IRWeakness req : body){
            // Per-element delete loop: an empty list makes no facade call, and processing ends at
            // the first exception.
            versionFacade.deleteWeakness(versionRef, req);
        }
        return ResponseEntity.ok().build();
    }

    @PutMapping(value = "/version/{versionRef}/weakness/reference")
    public ResponseEntity<IRWeakness> addReferenceToWeakness(@PathVariable String versionRef, @RequestBody ReferenceItemRequest body){
        return ResponseEntity.ok(versionFacade.addReferenceToWeakness(versionRef, body));
    }

    @DeleteMapping(value = "/version/{versionRef}/weakness/reference")
    public ResponseEntity<IRWeakness> deleteReferenceFromWeakness(@PathVariable String versionRef,  @RequestBody ReferenceItemRequest body){
        return ResponseEntity.ok(versionFacade.deleteReferenceFromWeakness(versionRef, body));
    }

    @GetMapping(value = "/version/{versionRef}/usecase")
    public ResponseEntity<Collection<IRUseCase>> listUsecases(@PathVariable String versionRef){
        return ResponseEntity.ok(versionFacade.listUsecases(versionRef));
    }

    @PostMapping(value = "/version/{versionRef}/usecase")
    public ResponseEntity<IRUseCase> addUsecase(@PathVariable String versionRef, @RequestBody UsecaseRequest body){
        return ResponseEntity.ok(versionFacade.addUsecase(versionRef, body));
    }

    @PutMapping(value = "/version/{versionRef}/usecase")
    public ResponseEntity<IRUseCase> updateUsecase(@PathVariable String versionRef, @RequestBody IRUseCase body){
        return ResponseEntity.ok(versionFacade.updateUsecase(versionRef, body));
    }

    @DeleteMapping(value = "/version/{versionRef}/usecase")
    public ResponseEntity<Void> deleteUsecase(@PathVariable String versionRef, @RequestBody List<IRUseCase> body){
        for(IRUseCase o : body){
            // Each use case is passed whole to the facade, one call per element.
            versionFacade.deleteUsecase(versionRef, o);
        }
        return ResponseEntity.ok().build();
    }

   @GetMapping(value = "/version/{versionRef}/threat")
   public ResponseEntity<Collection<IRThreat>> listThreats(@PathVariable String versionRef){
      return ResponseEntity.ok(versionFacade.listThreats(versionRef));
   }

   @PostMapping(value = "/version/{versionRef}/threat")
   public ResponseEntity<IRThreat> addThreat(@PathVariable String versionRef, @RequestBody ThreatRequest body){
      return ResponseEntity.ok(versionFacade.addThreat(versionRef, body));
   }

   @PutMapping(value = "/version/{versionRef}/threat")
   public ResponseEntity<IRThreat> updateThreat(@PathVariable String versionRef, @RequestBody ThreatUpdateRequest body){
      return ResponseEntity.ok(versionFacade.updateThreat(versionRef, body));
   }

    @DeleteMapping(value = "/version/{versionRef}/threat")
    public ResponseEntity<Void> deleteThreat(@PathVariable String versionRef, @RequestBody List<IRThreat> body){
        for(IRThreat req : body){
            // Same per-element delete loop; threats after a failing one are not passed to the
            // facade.
            versionFacade.deleteThreat(versionRef, req);
        }
        return ResponseEntity.ok().build();
    }

    @PutMapping(value = "/version/{versionRef}/threat/reference")
    public ResponseEntity<IRThreat> addReferenceToThreat(@PathVariable String versionRef, @RequestBody ReferenceItemRequest body){
        return ResponseEntity.ok(versionFacade.addReferenceToThreat(versionRef, body));
    }

    @DeleteMapping(value = "/version/{versionRef}/threat/reference")
    public ResponseEntity<IRThreat> deleteReferenceFromThreat(@PathVariable String versionRef,  @RequestBody ReferenceItemRequest body){
        return ResponseEntity.ok(versionFacade.deleteReferenceFromThreat(versionRef, body));
    }


}
