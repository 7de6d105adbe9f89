/*
 * Spring component that exposes the version-level editing API: version lifecycle, import and
 * export, and list, add, update and delete for supported standards, standards, references,
 * categories, controls, weaknesses, threats, use cases and libraries. Almost every method forwards
 * its arguments unchanged to VersionService, and runTests alone goes to TestService. Every call
 * names its version by versionRef, and VersionService does the lookup. The methods that attach or
 * detach a reference or standard use generic element-level service calls and then fetch the
 * changed element by the item uuid in the request, so the caller gets its state after the change.
 */
package com.evnodor.editor.facades;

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
import com.evnodor.editor.models.reports.IRTestReport;
import com.evnodor.editor.models.reports.IRVersionReport;
import com.evnodor.editor.models.request.CategoryRequest;
import com.evnodor.editor.models.request.ControlRequest;
import com.evnodor.editor.models.request.ControlUpdateRequest;
import com.evnodor.editor.models.request.ReferenceItemRequest;
import com.evnodor.editor.models.request.ReferenceRequest;
import com.evnodor.editor.models.request.StandardItemRequest;
import com.evnodor.editor.models.request.StandardRequest;
import com.evnodor.editor.models.request.SupportedStandardRequest;
import com.evnodor.editor.models.request.ThreatRequest;
import com.evnodor.editor.models.request.ThreatUpdateRequest;
import com.evnodor.editor.models.request.UsecaseRequest;
import com.evnodor.editor.models.request.WeaknessRequest;
import com.evnodor.editor.services.TestService;
import com.evnodor.editor.services.VersionService;

import java.util.Collection;
import java.util.List;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;

@Component
@AllArgsConstructor
public class VersionFacade {

    private final VersionService versionService;
    private final TestService testService;

    /**
     * Returns the version that VersionService resolves from versionRef; the same ref string is the
     * key for every other method here.
     */
    public ILEVersion getVersion(String versionRef) {
        return versionService.getVersion(versionRef);
    }

    /**
     * Stored versions come back as plain strings, not loaded ILEVersion objects.
     */
    public List<String> listStoredVersions() {
        return versionService.listStoredVersions();
    }

    public void saveVersion(String versionRef) {
        versionService.saveVersion(versionRef);
    }

    /**
     * cleanVersion reports its outcome as a list of strings built by VersionService, and what each
     * entry holds is set there.
     */
    public List<String> cleanVersion(String versionRef) {
        return versionService.cleanVersion(versionRef);
    }

    public IRVersionReport createVersionReport(String versionRef) {
        return versionService.createVersionReport(versionRef);
    }

    /**
     * The only call routed to TestService instead of VersionService, and its report comes straight
     * back.
     */
    public IRTestReport runTests(String versionRef) {
        return testService.runTests(versionRef);
    }

    /**
     * The uploaded files are handed over as the raw multipart array, so reading each file and
     * handling its format and errors happen in VersionService.
     */
    public void importLibraryToVersion(String versionRef, MultipartFile[] submissions) {
        versionService.importLibraryToVersion(versionRef, submissions);
    }

    /**
     * Unlike importLibraryToVersion, this takes no files, so the service finds what to import from
     * versionRef alone.
     */
    public void importLibrariesFromFolder(String versionRef) {
        versionService.importLibrariesFromFolder(versionRef);
    }

    /**
     * The format string is passed through untouched, and the service decides which values it
     * accepts.
     */
    public void exportVersionToFolder(String versionRef, String format) {
        versionService.exportVersionToFolder(versionRef, format);
    }

    public void quickReloadVersion(String versionRef) {
        versionService.quickReloadVersion(versionRef);
    }

    /**
     * type and ref select what suggestions are made for; both are free strings that only
     * VersionService interprets.
     */
    public IRSuggestions getSuggestions(String versionRef, String type, String ref) {
        return versionService.getSuggestions(versionRef, type, ref);
    }

    /**
     * Works on the whole version and returns nothing, so the caller gets no list of the values
     * that changed.
     */
    public void fixNonASCIIValues(String versionRef) {
        versionService.fixNonASCIIValues(versionRef);
    }

    public Collection<IRSupportedStandard> listSupportedStandards(String versionRef) {
        return versionService.listSupportedStandards(versionRef);
    }

    /**
     * Add methods take a request object, and most update methods take the full element; controls,
     * weaknesses and threats are the exceptions and update from request types.
     */
    public IRSupportedStandard addSupportedStandard(String versionRef, SupportedStandardRequest st) {
        return versionService.addSupportedStandard(versionRef, st);
    }

    public IRSupportedStandard updateSupportedStandard(String versionRef, IRSupportedStandard updated) {
        return versionService.updateSupportedStandard(versionRef, updated);
    }

    public void deleteSupportedStandard(String versionRef, IRSupportedStandard st) {
        versionService.deleteSupportedStandard(versionRef, st);
    }

    public Collection<IRStandard> listStandards(String versionRef) {
        return versionService.listStandards(versionRef);
    }

    public IRStandard addStandard(String versionRef, StandardRequest st) {
        return versionService.addStandard(versionRef, st);
    }

    public IRStandard updateStandard(String versionRef, IRStandard updated) {
        return versionService.updateStandard(versionRef, updated);
    }

    public void deleteStandard(String versionRef, IRStandard st) {
        versionService.deleteStandard(versionRef, st);
    }

    /**
     * Looks up a single reference by uuid; threats are the only other element kind with a
     * single-item getter in this facade.
     */
    public IRReference getReference(String versionRef, String uuid) {
        return versionService.getReference(versionRef, uuid);
    }

    public Collection<IRReference> listReferences(String versionRef) {
        return versionService.listReferences(versionRef);
    }

    public IRReference addReference(String versionRef, ReferenceRequest body) {
        return versionService.addReference(versionRef,body);
    }

    public IRReference updateReference(String versionRef, IRReference body) {
        return versionService.updateReference(versionRef,body);
    }

    public void deleteReference(String versionRef, IRReference body) {
        versionService.deleteReference(versionRef,body);
    }

    public Collection<IRCategoryComponent> listCategories(String versionRef) {
        return versionService.listCategories(versionRef);
    }

    public IRCategoryComponent addCategory(String versionRef, CategoryRequest body) {
        return versionService.addCategory(versionRef,body);
    }

    public IRCategoryComponent updateCategory(String versionRef, IRCategoryComponent newCat) {
        return versionService.updateCategory(versionRef,newCat);
    }

    /**
     * Unlike the other delete methods, which take the element object, this one takes a category
     * uuid string.
     */
    public void deleteCategory(String versionRef, String uuid) {
        versionService.deleteCategory(versionRef,uuid);
    }

    public Collection<IRControl> listControls(String versionRef) {
        return versionService.listControls(versionRef);
    }

    public IRControl addControl(String versionRef, ControlRequest control) {
        return versionService.addControl(versionRef,control);
    }

    /**
     * Updates from a ControlUpdateRequest, not from the IRControl that the add, list and delete
     * methods return or take.
     */
    public IRControl updateControl(String versionRef, ControlUpdateRequest newControl) {
        return versionService.updateControl(versionRef,newControl);
    }

    public void deleteControl(String versionRef, IRControl control) {
        versionService.deleteControl(versionRef,control);
    }

    /**
     * The service call works for any element kind; the follow-up getControl by the request's item
     * uuid makes this a control operation and supplies the returned value, and because the fetch
     * runs after the change, the returned control includes it.
     */
    public IRControl addReferenceToControl(String versionRef, ReferenceItemRequest referenceItemRequest) {
        versionService.addReferenceToElement(versionRef,referenceItemRequest);
        return versionService.getControl(versionRef,referenceItemRequest.getItemUuid());
    }

    /**
     * Same two steps as adding: detach through the generic call, then fetch the control by its
     * item uuid.
     */
    public IRControl deleteReferenceFromControl(String versionRef, ReferenceItemRequest referenceItemRequest) {
        versionService.deleteReferenceFromElement(versionRef,referenceItemRequest);
        return versionService.getControl(versionRef,referenceItemRequest.getItemUuid());
    }

    /**
     * Standards attach through their own generic call, addStandardToElement, keyed by the item
     * uuid in StandardItemRequest.
     */
    public IRControl addStandardToControl(String versionRef, StandardItemRequest standardItemRequest) {
        versionService.addStandardToElement(versionRef,standardItemRequest);
        return versionService.getControl(versionRef,standardItemRequest.getItemUuid());
    }

    /**
     * Detaches the standard, then fetches the control again so that the returned object shows the
     * removal.
     */
    public IRControl deleteStandardFromControl(String versionRef, StandardItemRequest standardItemRequest) {
        versionService.deleteStandardFromElement(versionRef,standardItemRequest);
        return versionService.getControl(versionRef,standardItemRequest.getItemUuid());
    }

    public Collection<IRWeakness> listWeaknesses(String versionRef) {
        return versionService.listWeaknesses(versionRef);
    }

    public IRWeakness addWeakness(String versionRef, WeaknessRequest weakness) {
        return versionService.addWeakness(versionRef,weakness);
    }

    /**
     * WeaknessRequest serves both add and update, and the update gets no separate element
     * argument, so VersionService works out from the request which weakness to change.
     */
    public IRWeakness updateWeakness(String versionRef, WeaknessRequest newWeakness) {
        return versionService.updateWeakness(versionRef,newWeakness);
    }

    public void deleteWeakness(String versionRef, IRWeakness weakness) {
        versionService.deleteWeakness(versionRef,weakness);
    }

    /**
     * Weaknesses get reference operations here but, unlike controls, no standard operations.
     */
    public IRWeakness addReferenceToWeakness(String versionRef, ReferenceItemRequest referenceItemRequest) {
        versionService.addReferenceToElement(versionRef,referenceItemRequest);
        return versionService.getWeakness(versionRef,referenceItemRequest.getItemUuid());
    }

    public IRWeakness deleteReferenceFromWeakness(String versionRef, ReferenceItemRequest referenceItemRequest) {
        versionService.deleteReferenceFromElement(versionRef,referenceItemRequest);
        return versionService.getWeakness(versionRef,referenceItemRequest.getItemUuid());
    }

    public IRThreat getThreat(String versionRef, String uuid) {
        return versionService.getThreat(versionRef, uuid);
    }

    public Collection<IRThreat> listThreats(String versionRef) {
        return versionService.listThreats(versionRef);
    }

    public IRThreat addThreat(String versionRef, ThreatRequest threat) {
        return versionService.addThreat(versionRef,threat);
    }

    public IRThreat updateThreat(String versionRef, ThreatUpdateRequest newThreat) {
        return versionService.updateThreat(versionRef,newThreat);
    }

    public void deleteThreat(String versionRef, IRThreat threat) {
        versionService.deleteThreat(versionRef,threat);
    }

    /**
     * Same pattern for threats: a generic reference change, then getThreat by the item uuid, the
     * same getter exposed above.
     */
    public IRThreat addReferenceToThreat(String versionRef, ReferenceItemRequest referenceItemRequest) {
        versionService.addReferenceToElement(versionRef,referenceItemRequest);
        return versionService.getThreat(versionRef,referenceItemRequest.getItemUuid());
    }

    public IRThreat deleteReferenceFromThreat(String versionRef, ReferenceItemRequest referenceItemRequest) {
        versionService.deleteReferenceFromElement(versionRef,referenceItemRequest);
        return versionService.getThreat(versionRef,referenceItemRequest.getItemUuid());
    }

    public Collection<IRUseCase> listUsecases(String versionRef) {
        return versionService.listUsecases(versionRef);
    }

    public IRUseCase addUsecase(String versionRef, UsecaseRequest usecase) {
        return versionService.addUsecase(versionRef,usecase);
    }

    public IRUseCase updateUsecase(String versionRef, IRUseCase newUsecase) {
        return versionService.updateUsecase(versionRef,newUsecase);
    }

    public void deleteUsecase(String versionRef, IRUseCase usecase) {
        versionService.deleteUsecase(versionRef,usecase);
    }

    /**
     * Libraries are listed by name only, and they are created, revised and deleted by libraryRef
     * rather than through element objects.
     */
    public Collection<String> listLibraries(String versionRef) {
        return versionService.listLibraries(versionRef);
    }

    /**
     * Returns the new IRLibrary created under libraryRef, and what a duplicate ref does is decided
     * by VersionService.
     */
    public IRLibrary createLibrary(String versionRef, String libraryRef) {
        return versionService.createLibrary(versionRef,libraryRef);
    }

    /**
     * Raises the library's revision inside the service and returns nothing, so callers must read
     * the library again to see the new value.
     */
    public void incrementLibraryRevision(String versionRef, String libraryRef) {
        versionService.incrementLibraryRevision(versionRef,libraryRef);
    }

    public void deleteLibrary(String versionRef, String libraryRef) {
        versionService.deleteLibrary(versionRef,libraryRef);
    }
}
