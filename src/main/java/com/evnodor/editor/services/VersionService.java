/*
 * Keeps the editing operations for library versions held by DataService. Each call looks the
 * version up by its reference and changes the maps that the ILEVersion exposes. Versions are saved
 * as JSON ".irius" files, filled from XML or XLSX libraries through IOFacade (from the configured
 * library folder or from uploads), and exported per library in either format. The item methods
 * add, replace, link and delete supported standards, standards, references, categories, controls,
 * weaknesses, threats and use cases. cleanVersion prunes what no library reaches, and
 * getSuggestions reads relations to propose related elements; the import and edit methods read the
 * version from DataService, so quickReloadVersion stores a fresh empty version before importing.
 */
package com.evnodor.editor.services;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.evnodor.editor.configuration.ILEConstants;
import com.evnodor.editor.configuration.PropertiesManager;
import com.evnodor.editor.exceptions.ILEException;
import com.evnodor.editor.facades.IOFacade;
import com.evnodor.editor.models.ILEVersion;
import com.evnodor.editor.models.elements.IRCategoryComponent;
import com.evnodor.editor.models.elements.IRComponentDefinition;
import com.evnodor.editor.models.elements.IRControl;
import com.evnodor.editor.models.elements.IRLibrary;
import com.evnodor.editor.models.elements.IRReference;
import com.evnodor.editor.models.elements.IRRelation;
import com.evnodor.editor.models.elements.IRRiskPattern;
import com.evnodor.editor.models.elements.IRRiskRating;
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
import com.evnodor.editor.models.request.ReferenceItemRequest;
import com.evnodor.editor.models.request.ReferenceRequest;
import com.evnodor.editor.models.request.StandardItemRequest;
import com.evnodor.editor.models.request.StandardRequest;
import com.evnodor.editor.models.request.SupportedStandardRequest;
import com.evnodor.editor.models.request.ThreatRequest;
import com.evnodor.editor.models.request.ThreatUpdateRequest;
import com.evnodor.editor.models.request.UsecaseRequest;
import com.evnodor.editor.models.request.WeaknessRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
@AllArgsConstructor
public class VersionService {

    private static final Logger logger = LogManager.getLogger(VersionService.class);
    /**
     * The version store that the methods read and write; the service keeps no version state of its
     * own.
     */
    private final DataService dataService;
    /**
     * Parses and writes the XML and XLSX library files for the import and export methods.
     */
    private final IOFacade ioFacade;

    /***********************************/
    /** CRUD REPO **/
    /***********************************/
    public ILEVersion getVersion(String versionRef) {
        return dataService.getVersion(versionRef);
    }

    public List<String> listStoredVersions() {
        final File dir = new File(ILEConstants.VERSIONS_FOLDER);
        // Lists every entry of the versions folder, subfolders included, and strips ".irius"
        // wherever it appears in a name, so "v1.irius" gives "v1". listFiles returns null when the
        // folder is missing or can't be listed, and requireNonNull then throws
        // NullPointerException.
        return Arrays.stream(Objects.requireNonNull(dir.listFiles())).map(x -> x.getName().replace(".irius", "")).collect(Collectors.toList());
    }

    public void saveVersion(String versionRef) {
        logger.info("Saving version " + versionRef);
        // resolveInside throws ILEException for a reference that would leave the versions folder,
        // such as "../x", before anything is read or written.
        final Path versionPath = resolveInside(ILEConstants.VERSIONS_FOLDER, versionRef + ".irius");
        try {
            final ObjectMapper mapper = new ObjectMapper();
            final ILEVersion v = dataService.getVersion(versionRef);
            // Jackson serialises the whole version to JSON and replaces any file of the same name;
            // an IOException reaches the caller only as an ILEException with a fixed message.
            mapper.writeValue(versionPath.toFile(), v);
            logger.info("Saving version success: " + versionRef);
        } catch (IOException e) {
            throw new ILEException("Failed to save version");
        }
    }

    /**
     * Finds what is in use by starting from the libraries and following links outward, then
     * deletes the rest and returns one message per deletion. Categories come from component
     * definitions, and threats, weaknesses and controls come from library relations; references,
     * standards and supported standards count only through those used elements. Use cases, risk
     * patterns and component definitions are never removed. For example, a control in no relation
     * is removed, a standard linked only by that control goes with it, and so does that standard's
     * supported standard unless a kept standard names the same ref.
     */
    public List<String> cleanVersion(String versionRef) {
        logger.info("Cleaning version " + versionRef);
        List<String> removedItems = new ArrayList<>();
        final ILEVersion v = dataService.getVersion(versionRef);

        // Threats, weaknesses, controls, references and standards are tracked by uuid, but
        // categories and supported standards by their ref strings, because component definitions
        // and standards point at them by ref.
        Set<String> usedWeaknesses = new HashSet<>();
        Set<String> usedThreats = new HashSet<>();
        Set<String> usedPatterns = new HashSet<>();
        Set<String> usedComponents = new HashSet<>();
        Set<String> usedCategories = new HashSet<>();
        Set<String> usedControls = new HashSet<>();

        Set<String> usedRefs = new HashSet<>();
        Set<String> usedStandards = new HashSet<>();
        Set<String> usedSupportedStandards = new HashSet<>();

        for (IRLibrary l : v.getLibraries().values()) {
            for (IRComponentDefinition comp : l.getComponentDefinitions().values()) {
                usedCategories.add(comp.getCategoryRef());
            }
            usedThreats.addAll(l.getListFromRelations("threats"));
            usedWeaknesses.addAll(l.getListFromRelations("weaknesses"));
            usedControls.addAll(l.getListFromRelations("controls"));
        }
        // References, standards and supported standards count only when a used element links them
        for (IRThreat t : v.getThreats().values()) {
            if (usedThreats.contains(t.getUuid()))
                usedRefs.addAll(t.getReferences().values());
        }
        for (IRWeakness w : v.getWeaknesses().values()) {
            if (usedWeaknesses.contains(w.getUuid()))
                usedRefs.addAll(w.getTest().getReferences().values());
        }
        for (IRControl c : v.getControls().values()) {
            if (usedControls.contains(c.getUuid())) {
                usedRefs.addAll(c.getReferences().values());
                usedRefs.addAll(c.getTest().getReferences().values());
                // Only used controls add standards here, so a standard linked only from unused
                // controls is not kept.
                usedStandards.addAll(c.getStandards().values());
            }
        }
        for (IRStandard st : v.getStandards().values()) {
            if (usedStandards.contains(st.getUuid()))
                usedSupportedStandards.add(st.getSupportedStandardRef());
        }

        // Every used set is complete before the first removal, so the order of these calls affects
        // only the order of the returned messages.
        removeUnused(v.getThreats(), x -> usedThreats.contains(x.getUuid()), IRThreat::getRef, "Threat", removedItems);
        removeUnused(v.getWeaknesses(), x -> usedWeaknesses.contains(x.getUuid()), IRWeakness::getRef, "Weakness", removedItems);
        removeUnused(v.getControls(), x -> usedControls.contains(x.getUuid()), IRControl::getRef, "Control", removedItems);
        // Categories are matched on ref, since component definitions store a category ref rather
        // than a uuid.
        removeUnused(v.getCategories(), x -> usedCategories.contains(x.getRef()), IRCategoryComponent::getRef, "Category", removedItems);
        removeUnused(v.getReferences(), x -> usedRefs.contains(x.getUuid()), IRReference::getName, "Reference", removedItems);
        // The message names a standard by its supported standard ref and standard ref joined with
        // "/", for example "Standard removed: S/1.2".
        removeUnused(v.getStandards(), x -> usedStandards.contains(x.getUuid()),
                x -> x.getSupportedStandardRef() + "/" + x.getStandardRef(), "Standard", removedItems);
        // Matching is by ref, so supported standards that share a ref are kept or removed
        // together.
        removeUnused(v.getSupportedStandards(), x -> usedSupportedStandards.contains(x.getSupportedStandardRef()),
                IRSupportedStandard::getSupportedStandardRef, "Supported standard", removedItems);
        return removedItems;
    }

    /**
     * Removes from the map each element that used rejects, adding "<kind> removed: <name>" for it.
     * An iterator is used because the standards' equals ignores the uuid.
     */
    private static <T> void removeUnused(Map<String, T> elements, Predicate<T> used, Function<T, String> name, String kind, List<String> removedItems) {
        // Removing through the values view's iterator deletes the whole entry, key included, from
        // the backing map.
        final Iterator<T> it = elements.values().iterator();
        while (it.hasNext()) {
            final T element = it.next();
            if (!used.test(element)) {
                removedItems.add(kind + " removed: " + name.apply(element));
                it.remove();
            }
        }
    }

    /**
     * Drops the in-memory version and rebuilds it from the configured library folder only; saved
     * ".irius" files are not read, so edits held only in memory are lost. The empty version has to
     * be stored before the import, because the import looks the version up in DataService for each
     * file.
     */
    public void quickReloadVersion(String versionRef) {
        dataService.removeVersion(versionRef);
        dataService.putVersion(new ILEVersion(versionRef));
        importLibrariesFromFolder(versionRef);
    }

    public IRVersionReport createVersionReport(String versionRef) {
        return dataService.createVersionReport(versionRef);
    }

    /***********************************/
    /** IMPORT/EXPORT **/
    /***********************************/
    public void importLibrariesFromFolder(String versionRef) {
        // If the property is unset or doesn't point at a directory, nothing is imported and no
        // error is raised.
        String folder = PropertiesManager.getProperty(ILEConstants.MAIN_LIBRARY_FOLDER);
        if (folder != null) {
            File dir = new File(folder);
            if (dir.isDirectory())
                importFilesRecursively(dir, versionRef);
        }
    }

    private void importFilesRecursively(File directory, String versionRef) {
        // A directory that can't be listed throws NullPointerException here. That exception is
        // outside the per-file try, so it ends the whole walk.
        final File[] files = Objects.requireNonNull(directory.listFiles());
        // Walks the tree depth-first and imports only names ending in ".xml" or ".xlsx"
        // (case-sensitive), skipping other files. A failing file is only logged, so the walk goes
        // on and files imported before it stay in the version.
        for (final File file : files) {
            if (file.isDirectory()) {
                importFilesRecursively(file, versionRef);
            } else if (file.isFile()) {
                try {
                    if (file.getName().endsWith(".xml")) {
                        // try-with-resources closes the stream whether the import returns or
                        // throws.
                        try (FileInputStream fileInputStream = new FileInputStream(file)) {
                            ioFacade.importLibraryXML(file.getName(), fileInputStream, dataService.getVersion(versionRef));
                        }
                    } else if (file.getName().endsWith(".xlsx")) {
                        try (FileInputStream fileInputStream = new FileInputStream(file)) {
                            ioFacade.importLibraryXLSX(file.getName(), fileInputStream, dataService.getVersion(versionRef));
                        }
                    }
                } catch (Exception e) {
                    logger.error("Error when importing " + file.getName());
                }
            }
        }
    }

    /**
     * Unlike the folder import, the first failing submission stops the loop with ILEException, and
     * submissions before it stay imported. Names not ending in ".xml" or ".xlsx" are skipped
     * silently. A missing original filename throws NullPointerException inside the try, so it too
     * ends as ILEException.
     */
    public void importLibraryToVersion(String versionRef, MultipartFile[] submissions) {
        for (MultipartFile submission : submissions) {
            try {
                if (Objects.requireNonNull(submission.getOriginalFilename()).endsWith(".xml")) {
                    ioFacade.importLibraryXML(submission.getOriginalFilename(), submission.getInputStream(), dataService.getVersion(versionRef));
                } else if (submission.getOriginalFilename().endsWith(".xlsx")) {
                    ioFacade.importLibraryXLSX(submission.getOriginalFilename(), submission.getInputStream(), dataService.getVersion(versionRef));
                }
            } catch (Exception e) {
                logger.error("Error when importing " + submission.getOriginalFilename());
                logger.error(e.getMessage());
                throw new ILEException("Error when importing");
            }
        }
    }

    /**
     * An unknown format writes nothing and logs once per library. Because the try wraps the whole
     * loop, an exception stops the remaining libraries. It is logged and rethrown as ILEException,
     * so the caller sees the failure.
     */
    public void exportVersionToFolder(String versionRef, String format) {
        logger.info("Exporting " + versionRef + " to " + format);
        ILEVersion version = dataService.getVersion(versionRef);
        // Throws ILEException when the version name would lead outside the output folder, before
        // any folder is created.
        resolveInside(ILEConstants.OUTPUT_FOLDER, version.getVersion());
        String versionPath = ILEConstants.OUTPUT_FOLDER + "/" + version.getVersion();
        File versionDir = new File(versionPath);
        // mkdirs creates the folder even when the version has no libraries or the format is
        // unknown.
        versionDir.mkdirs();

        try {
            for (IRLibrary lib : version.getLibraries().values()) {
                // Format matching is exact and case-sensitive, so "XML" takes the default branch
                // for every library. A null format makes the switch throw NullPointerException,
                // which the catch turns into ILEException.
                switch (format) {
                    // GENERATE XML FOR ALL LIBRARIES
                    case "xml" -> ioFacade.exportLibraryXML(lib, version, versionPath);
                    // GENERATE XLSX FOR ALL LIBRARIES
                    case "xlsx" -> ioFacade.exportLibraryXLSX(lib, version, versionPath);
                    default -> logger.error(lib.getRef() + " couldn't be exported to " + format);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("There was an error while exporting " + version.getVersion());
            throw new ILEException("There was an error while exporting " + version.getVersion());
        }
    }

    /***********************************/
    /** VERSION ITEMS **/
    /***********************************/

    // SUPPORTED STANDARDS
    public Collection<IRSupportedStandard> listSupportedStandards(String versionRef) {
        return dataService.getVersion(versionRef).getSupportedStandards().values();
    }

    /**
     * The new element is stored under the uuid it reports, which is how update and delete find it
     * again.
     */
    public IRSupportedStandard addSupportedStandard(String versionRef, SupportedStandardRequest body) {
        final ILEVersion v = dataService.getVersion(versionRef);
        final IRSupportedStandard st = new IRSupportedStandard(body.getSupportedStandardRef(), body.getSupportedStandardName());
        v.getSupportedStandards().put(st.getUuid(), st);
        return st;
    }

    /**
     * Keyed on uuid, this works as an upsert: an unknown uuid adds the object instead of failing,
     * and a known one has its stored object replaced whole, not merged.
     */
    public IRSupportedStandard updateSupportedStandard(String versionRef, IRSupportedStandard updated) {
        final ILEVersion v = dataService.getVersion(versionRef);
        v.getSupportedStandards().put(updated.getUuid(), updated);
        return updated;
    }

    /**
     * Only the map entry goes; standards that name this supported standard's ref are left in
     * place.
     */
    public void deleteSupportedStandard(String versionRef, IRSupportedStandard st) {
        final ILEVersion v = dataService.getVersion(versionRef);
        v.getSupportedStandards().remove(st.getUuid());
    }

    // STANDARDS
    public Collection<IRStandard> listStandards(String versionRef) {
        return dataService.getVersion(versionRef).getStandards().values();
    }

    /**
     * Like supported standards, the new standard is keyed by its own uuid.
     */
    public IRStandard addStandard(String versionRef, StandardRequest body) {
        final ILEVersion v = dataService.getVersion(versionRef);
        final IRStandard st = new IRStandard(body.getSupportedStandardRef(), body.getStandardRef());
        v.getStandards().put(st.getUuid(), st);
        return st;
    }

    /**
     * Replaces or inserts by uuid, like updateSupportedStandard.
     */
    public IRStandard updateStandard(String versionRef, IRStandard updated) {
        final ILEVersion v = dataService.getVersion(versionRef);
        v.getStandards().put(updated.getUuid(), updated);
        return updated;
    }

    /**
     * Links to this uuid inside controls are kept; deleteStandardFromElement removes them one
     * control at a time.
     */
    public void deleteStandard(String versionRef, IRStandard st) {
        final ILEVersion v = dataService.getVersion(versionRef);
        v.getStandards().remove(st.getUuid());
    }

    // REFERENCES
    public IRReference getReference(String versionRef, String uuid) {
        // Returns null for an unknown uuid.
        return dataService.getVersion(versionRef).getReferences().get(uuid);
    }
    public Collection<IRReference> listReferences(String versionRef) {
        return dataService.getVersion(versionRef).getReferences().values();
    }

    public IRReference addReference(String versionRef, ReferenceRequest body) {
        final ILEVersion v = dataService.getVersion(versionRef);
        final IRReference newRef = new IRReference(body.getName(), body.getUrl());
        v.getReferences().put(newRef.getUuid(), newRef);
        return newRef;
    }
    public IRReference updateReference(String versionRef, IRReference body) {
        final ILEVersion v = dataService.getVersion(versionRef);
        v.getReferences().put(body.getUuid(), body);
        return body;
    }
    /**
     * After the reference itself is removed, the method strips it from the four link maps that
     * addReferenceToElement writes to: threat, control, control test and weakness test. Those maps
     * go from a random key to the reference uuid, so links are found by value.
     */
    public void deleteReference(String versionRef, IRReference body) {
        final ILEVersion v = dataService.getVersion(versionRef);
        v.getReferences().remove(body.getUuid());
        for (IRControl control : v.getControls().values()) {
            control.getReferences().entrySet().removeIf(x -> x.getValue().equals(body.getUuid()));
            control.getTest().getReferences().entrySet().removeIf(x -> x.getValue().equals(body.getUuid()));
        }
        for (IRWeakness weakness : v.getWeaknesses().values()) {
            weakness.getTest().getReferences().entrySet().removeIf(x -> x.getValue().equals(body.getUuid()));
        }
        for (IRThreat threat : v.getThreats().values()) {
            threat.getReferences().entrySet().removeIf(x -> x.getValue().equals(body.getUuid()));
        }
    }
    /**
     * Each link gets a fresh random key, so adding the same reference twice stores two entries,
     * and deleteReferenceFromElement removes both at once. An unknown item uuid makes get return
     * null, and the call throws NullPointerException.
     */
    public void addReferenceToElement(String versionRef, ReferenceItemRequest referenceItemRequest) {
        final ILEVersion v = dataService.getVersion(versionRef);
        final String key = referenceItemRequest.getItemUuid();
        final String referenceUuid = referenceItemRequest.getReferenceUuid();
        // Item types without a case here change nothing.
        switch (referenceItemRequest.getItemType()) {
            case THREAT -> {
                v.getThreats().get(key).getReferences().put(UUID.randomUUID().toString(), referenceUuid);
            }
            case CONTROL -> {
                v.getControls().get(key).getReferences().put(UUID.randomUUID().toString(), referenceUuid);
            }
            case CONTROL_TEST -> {
                v.getControls().get(key).getTest().getReferences().put(UUID.randomUUID().toString(), referenceUuid);
            }
            case WEAKNESS_TEST -> {
                v.getWeaknesses().get(key).getTest().getReferences().put(UUID.randomUUID().toString(), referenceUuid);
            }
        }
    }
    public void deleteReferenceFromElement(String versionRef, ReferenceItemRequest referenceItemRequest) {
        final ILEVersion v = dataService.getVersion(versionRef);
        final String key = referenceItemRequest.getItemUuid();
        final String referenceUuid = referenceItemRequest.getReferenceUuid();
        // equals is called on referenceUuid, so a null link value is skipped rather than throwing,
        // while a null referenceUuid throws NullPointerException.
        switch (referenceItemRequest.getItemType()) {
            case THREAT -> {
                v.getThreats().get(key).getReferences().entrySet().removeIf(entry -> referenceUuid.equals(entry.getValue()));
            }
            case CONTROL -> {
                v.getControls().get(key).getReferences().entrySet().removeIf(entry -> referenceUuid.equals(entry.getValue()));
            }
            case CONTROL_TEST -> {
                v.getControls().get(key).getTest().getReferences().entrySet().removeIf(entry -> referenceUuid.equals(entry.getValue()));
            }
            case WEAKNESS_TEST -> {
                v.getWeaknesses().get(key).getTest().getReferences().entrySet().removeIf(entry -> referenceUuid.equals(entry.getValue()));
            }
        }
    }

    // STANDARDS
    public void addStandardToElement(String versionRef, StandardItemRequest standardItemRequest) {
        // Only controls carry standard links; other item types leave the version unchanged. As
        // with references, each link is stored under a fresh random key.
        final ILEVersion v = dataService.getVersion(versionRef);
        final String key = standardItemRequest.getItemUuid();
        final String standardUuid = standardItemRequest.getStandardUuid();
        switch (standardItemRequest.getItemType()) {
            case CONTROL -> {
                IRControl control = v.getControls().get(key);
                final String standardKey = UUID.randomUUID().toString();
                control.getStandards().put(standardKey, standardUuid);
            }
        }
    }
    public void deleteStandardFromElement(String versionRef, StandardItemRequest standardItemRequest) {
        final ILEVersion v = dataService.getVersion(versionRef);
        final String key = standardItemRequest.getItemUuid();
        final String standardUuid = standardItemRequest.getStandardUuid();
        switch (standardItemRequest.getItemType()) {
            case CONTROL -> {
                IRControl control = v.getControls().get(key);
                // Removes every link to the standard from the control, including duplicates left
                // by repeated adds.
                control.getStandards().entrySet().removeIf(entry -> entry.getValue().equals(standardUuid));
            }
        }
    }

    // CATEGORY
    public Collection<IRCategoryComponent> listCategories(String versionRef) {
        return dataService.getVersion(versionRef).getCategories().values();
    }

    public IRCategoryComponent addCategory(String versionRef, CategoryRequest body) {
        final ILEVersion v = dataService.getVersion(versionRef);
        final IRCategoryComponent cc = new IRCategoryComponent(body.getRef(), body.getName());
        // Categories are keyed by uuid here, while component definitions and cleanVersion refer to
        // them by ref.
        v.getCategories().put(cc.getUuid(), cc);
        return cc;
    }

    public IRCategoryComponent updateCategory(String versionRef, IRCategoryComponent newCat) {
        final ILEVersion v = dataService.getVersion(versionRef);
        // The old category has to be read before the put overwrites it, since its ref is what
        // component definitions still hold. For example, changing ref "NET" to "NETWORK" moves
        // every component with categoryRef "NET" in every library to "NETWORK". With an unknown
        // uuid, oldCat is null, and the loop throws NullPointerException at the first component
        // definition, after the new category has already been stored.
        final IRCategoryComponent oldCat = v.getCategories().get(newCat.getUuid());
        v.getCategories().put(newCat.getUuid(), newCat);
        for (IRLibrary l : v.getLibraries().values()) {
            for (IRComponentDefinition comp : l.getComponentDefinitions().values()) {
                if (comp.getCategoryRef().equals(oldCat.getRef())) {
                    comp.setCategoryRef(newCat.getRef());
                }
            }
        }
        return newCat;
    }

    public void deleteCategory(String versionRef, String uuid) {
        final ILEVersion v = dataService.getVersion(versionRef);
        final IRCategoryComponent catToDelete = v.getCategories().get(uuid);
        // Counts the component definitions in all libraries that use the category's ref.
        int count = 0;
        for (IRLibrary l : v.getLibraries().values()) {
            for (IRComponentDefinition comp : l.getComponentDefinitions().values()) {
                if (comp.getCategoryRef().equals(catToDelete.getRef()))
                    count++;
            }
        }
        // A category in use stays in place with only an error log. The method returns normally, so
        // the caller gets no sign that the delete was refused.
        if (count == 0)
            v.getCategories().remove(uuid);
        else
            logger.error("Category cannot be deleted because it is being used: " + catToDelete.getRef());
    }

    /*******************/
    /** CONTROL REPO **/
    /*******************/
    public IRControl getControl(String versionRef, String uuid) {
        return dataService.getVersion(versionRef).getControls().get(uuid);
    }

    public Collection<IRControl> listControls(String versionRef) {
        return dataService.getVersion(versionRef).getControls().values();
    }

    public IRControl addControl(String versionRef, ControlRequest body) {
        final ILEVersion v = dataService.getVersion(versionRef);
        final IRControl c = new IRControl(body.getRef(), body.getName());
        // Optional fields are copied only when given, so absent ones keep the values the
        // constructor set.
        if (body.getBaseStandard() != null)
            c.setBaseStandard(body.getBaseStandard());
        if (body.getBaseStandardSection() != null)
            c.setBaseStandardSection(body.getBaseStandardSection());
        if (body.getScope() != null)
            c.setScope(body.getScope());
        if (body.getMitre() != null)
            c.setMitre(body.getMitre());
        v.getControls().put(c.getUuid(), c);
        return c;
    }

    /**
     * Partial update: each null field in the request keeps the stored value, so a field can't be
     * cleared this way, and steps go to the control's test. A null or unknown uuid throws
     * ILEException before anything changes.
     */
    public IRControl updateControl(String versionRef, ControlUpdateRequest newControl) {
        final ILEVersion v = dataService.getVersion(versionRef);
        if (newControl.getUuid() == null) {
            throw new ILEException("Control UUID cannot be null");
        }

        final IRControl control = v.getControls().get(newControl.getUuid());
        if (control == null) {
            throw new ILEException("Control with UUID " + newControl.getUuid() + " not found");
        }

        if (newControl.getRef() != null)
            control.setRef(newControl.getRef());
        if (newControl.getName() != null)
            control.setName(newControl.getName());
        if (newControl.getDesc() != null)
            control.setDesc(newControl.getDesc());
        if (newControl.getState() != null)
            control.setState(newControl.getState());
        if (newControl.getCost() != null)
            control.setCost(newControl.getCost());
        if (newControl.getSteps() != null)
            control.getTest().setSteps(newControl.getSteps());
        if (newControl.getBaseStandard() != null)
            control.setBaseStandard(newControl.getBaseStandard());
        if (newControl.getBaseStandardSection() != null)
            control.setBaseStandardSection(newControl.getBaseStandardSection());
        if (newControl.getScope() != null)
            control.setScope(newControl.getScope());
        if (newControl.getMitre() != null)
            control.setMitre(newControl.getMitre());
        // Puts the same object back under its uuid; relations refer to controls by uuid, so a
        // changed ref leaves them linked.
        v.getControls().put(newControl.getUuid(), control);
        return control;
    }

    /**
     * Relations are matched against the control's uuid, and are removed from
     * every library.
     */
    public void deleteControl(String versionRef, IRControl control) {
        final ILEVersion v = dataService.getVersion(versionRef);
        v.getControls().remove(control.getUuid());
        for (IRLibrary l : v.getLibraries().values()) {
            // Whole relation rows are removed, not only their control field, so the threat,
            // weakness and use-case links in those rows go too.
            l.getRelations().values().removeIf(x -> x.getControlUuid().equals(control.getUuid()));
        }
    }

    /*********************/
    /** WEAKNESS REPO **/
    /*********************/
    public IRWeakness getWeakness(String versionRef, String uuid) {
        return dataService.getVersion(versionRef).getWeaknesses().get(uuid);
    }

    public Collection<IRWeakness> listWeaknesses(String versionRef) {
        return dataService.getVersion(versionRef).getWeaknesses().values();
    }

    public IRWeakness addWeakness(String versionRef, WeaknessRequest request) {
        final ILEVersion v = dataService.getVersion(versionRef);
        final IRWeakness weakness = new IRWeakness(request.getRef(), request.getName(), request.getDesc());
        // Impact and steps are set only when given, and steps go to the weakness's test.
        if (request.getImpact() != null)
            weakness.setImpact(request.getImpact());
        if (request.getSteps() != null)
            weakness.getTest().setSteps(request.getSteps());
        v.getWeaknesses().put(weakness.getUuid(), weakness);
        return weakness;
    }

    /**
     * Follows the same partial-update rule as updateControl: null fields keep stored values, and a
     * null or unknown uuid throws ILEException before any change.
     */
    public IRWeakness updateWeakness(String versionRef, WeaknessRequest newWeakness) {
        final ILEVersion v = dataService.getVersion(versionRef);

        if (newWeakness.getUuid() == null) {
            throw new ILEException("Weakness UUID cannot be null");
        }

        final IRWeakness weakness = v.getWeaknesses().get(newWeakness.getUuid());
        if (weakness == null) {
            throw new ILEException("Weakness with UUID " + newWeakness.getUuid() + " not found");
        }

        if (newWeakness.getRef() != null)
            weakness.setRef(newWeakness.getRef());
        if (newWeakness.getName() != null)
            weakness.setName(newWeakness.getName());
        if (newWeakness.getDesc() != null)
            weakness.setDesc(newWeakness.getDesc());
        if (newWeakness.getImpact() != null)
            weakness.setImpact(newWeakness.getImpact());
        if (newWeakness.getSteps() != null)
            weakness.getTest().setSteps(newWeakness.getSteps());
        v.getWeaknesses().put(weakness.getUuid(), weakness);

        return weakness;
    }
    public void deleteWeakness(String versionRef, IRWeakness weakness) {
        final ILEVersion v = dataService.getVersion(versionRef);
        // Only the weakness entry is removed; relations naming its uuid stay in the libraries.
        v.getWeaknesses().remove(weakness.getUuid());
    }

    /*******************/
    /** THREAT REPO **/
    /*******************/
    public IRThreat getThreat(String versionRef, String uuid) {
        return dataService.getVersion(versionRef).getThreats().get(uuid);
    }

    public Collection<IRThreat> listThreats(String versionRef) {
        return dataService.getVersion(versionRef).getThreats().values();
    }

    /**
     * Mitre and stride are set only when present. The parts of a given risk rating are set as
     * updateThreat sets them; the others stay "100".
     */
    public IRThreat addThreat(String versionRef, ThreatRequest body) {
        final ILEVersion v = dataService.getVersion(versionRef);
        final IRThreat threat = new IRThreat(body.getRef(), body.getName(), body.getDesc());
        if (body.getMitre() != null)
            threat.setMitre(body.getMitre());
        if (body.getStride() != null)
            threat.setStride(body.getStride());
        // The threat must be in the map before updateThreat runs, because that method looks it up
        // by uuid and throws when it is missing.
        v.getThreats().put(threat.getUuid(), threat);
        if (body.getRiskRating() != null)
            updateThreat(versionRef, new ThreatUpdateRequest(threat.getUuid(), null, null, null, body.getRiskRating(), null, null));
        return threat;
    }

    /**
     * Partial update: null fields keep their stored values, and a null or unknown uuid throws
     * ILEException before any change.
     */
    public IRThreat updateThreat(String versionRef, ThreatUpdateRequest newThreat) {
        final ILEVersion v = dataService.getVersion(versionRef);

        if (newThreat.getUuid() == null) {
            throw new ILEException("Threat UUID cannot be null");
        }

        final IRThreat th = v.getThreats().get(newThreat.getUuid());

        if (th == null) {
            throw new ILEException("Threat with UUID " + newThreat.getUuid() + " not found");
        }

        if (newThreat.getRef() != null)
            th.setRef(newThreat.getRef());
        if (newThreat.getName() != null)
            th.setName(newThreat.getName());
        if (newThreat.getDesc() != null)
            th.setDesc(newThreat.getDesc());
        if (newThreat.getRiskRating() != null) {
            // A threat without a rating starts from "100" in all four parts before the given parts
            // are applied. For example, a request carrying only confidentiality "40" yields "40"
            // plus three "100" values. A threat that already has a rating keeps the parts that
            // were not sent.
            if (th.getRiskRating() == null) {
                th.setRiskRating(new IRRiskRating("100","100",
                        "100","100"));
            }
            if (newThreat.getRiskRating().getConfidentiality() != null)
                th.getRiskRating().setConfidentiality(newThreat.getRiskRating().getConfidentiality());
            if (newThreat.getRiskRating().getIntegrity() != null)
                th.getRiskRating().setIntegrity(newThreat.getRiskRating().getIntegrity());
            if (newThreat.getRiskRating().getAvailability() != null)
                th.getRiskRating().setAvailability(newThreat.getRiskRating().getAvailability());
            if (newThreat.getRiskRating().getEaseOfExploitation() != null)
                th.getRiskRating().setEaseOfExploitation(newThreat.getRiskRating().getEaseOfExploitation());
        }
        if (newThreat.getMitre() != null)
            th.setMitre(newThreat.getMitre());
        if (newThreat.getStride() != null)
            th.setStride(newThreat.getStride());

        v.getThreats().put(th.getUuid(), th);

        return th;
    }

    public void deleteThreat(String versionRef, IRThreat threat) {
        final ILEVersion v = dataService.getVersion(versionRef);
        // Only the threat entry is removed; relations naming its uuid stay in the libraries.
        v.getThreats().remove(threat.getUuid());
    }

    /***********************/
    /** USECASE REPO **/
    /***********************/
    public Collection<IRUseCase> listUsecases(String versionRef) {
        return dataService.getVersion(versionRef).getUsecases().values();
    }

    public IRUseCase addUsecase(String versionRef, UsecaseRequest body) {
        final ILEVersion v = dataService.getVersion(versionRef);
        final IRUseCase usecase = new IRUseCase(body.getRef(), body.getName(), body.getDesc());
        v.getUsecases().put(usecase.getUuid(), usecase);
        // Returns what the map holds for the new uuid after the put.
        return v.getUsecases().get(usecase.getUuid());
    }

    public IRUseCase updateUsecase(String versionRef, IRUseCase newUsecase) {
        final ILEVersion v = dataService.getVersion(versionRef);
        // An upsert by uuid that replaces the whole use case.
        v.getUsecases().put(newUsecase.getUuid(), newUsecase);
        return v.getUsecases().get(newUsecase.getUuid());
    }

    /**
     * Relations are matched against the use case's uuid and removed from every library.
     */
    public void deleteUsecase(String versionRef, IRUseCase usecase) {
        final ILEVersion v = dataService.getVersion(versionRef);
        v.getUsecases().remove(usecase.getUuid());
        for (IRLibrary l : v.getLibraries().values()) {
            // Whole relation rows naming the use case are removed, along with their threat,
            // weakness and control links.
            l.getRelations().values().removeIf(x -> x.getUsecaseUuid().equals(usecase.getUuid()));
        }
    }

    /***************************/
    /** LIBRARIES REPO **/
    /***************************/
    public Collection<String> listLibraries(String versionRef) {
        // Returns only the keys of the version's library map, not the libraries.
        return dataService.getVersion(versionRef).getLibraries().keySet();
    }

    public IRLibrary createLibrary(String versionRef, String libraryRef) {
        IRLibrary library = new IRLibrary(libraryRef);
        dataService.putLibrary(versionRef, library);
        return dataService.getLibrary(versionRef, libraryRef);
    }

    public void deleteLibrary(String versionRef, String libraryRef) {
        dataService.removeLibrary(versionRef, libraryRef);
    }

    public void incrementLibraryRevision(String versionRef, String libraryRef) {
        IRLibrary l = dataService.getLibrary(versionRef, libraryRef);
        // Revisions are stored as decimal strings, so "3" becomes "4". A null or non-numeric
        // revision throws NumberFormatException.
        int rev = Integer.parseInt(l.getRevision());
        rev++;
        l.setRevision(String.valueOf(rev));
    }

    /***************************/
    /** SUGGESTIONS REPO **/
    /***************************/
    public IRSuggestions getSuggestions(String versionRef, String type, String ref) {
        // For type "threat", "weakness" or "control", scans every relation in every library for
        // the given uuid in that column. Each match adds the library ref, the relation's other
        // element uuids and the relation itself. Empty-string uuids are skipped, so with type
        // "threat" a relation holding T, W and "" adds weakness W and no control. Any other type
        // returns the suggestions object untouched.
        IRSuggestions suggestions = new IRSuggestions();
        final ILEVersion v = dataService.getVersion(versionRef);
        for (IRLibrary l : v.getLibraries().values()) {
            for (IRRelation rel : l.getRelations().values()) {
                switch (type) {
                    case "threat" -> {
                        // The ref argument is compared with the relation's uuid fields, not with
                        // element refs.
                        if (rel.getThreatUuid().equals(ref)) {
                            suggestions.getLibrarySuggestions().add(l.getRef());
                            if (!"".equals(rel.getWeaknessUuid())) { suggestions.getWeaknessSuggestions().add(rel.getWeaknessUuid()); }
                            if (!"".equals(rel.getControlUuid())) { suggestions.getControlSuggestions().add(rel.getControlUuid()); }
                            suggestions.getRelationSuggestions().add(rel);
                        }
                    }
                    case "weakness" -> {
                        if (rel.getWeaknessUuid().equals(ref)) {
                            suggestions.getLibrarySuggestions().add(l.getRef());
                            if (!"".equals(rel.getThreatUuid())) { suggestions.getThreatSuggestions().add(rel.getThreatUuid()); }
                            if (!"".equals(rel.getControlUuid())) { suggestions.getControlSuggestions().add(rel.getControlUuid()); }
                            suggestions.getRelationSuggestions().add(rel);
                        }
                    }
                    case "control" -> {
                        if (rel.getControlUuid().equals(ref)) {
                            suggestions.getLibrarySuggestions().add(l.getRef());
                            if (!"".equals(rel.getThreatUuid())) { suggestions.getThreatSuggestions().add(rel.getThreatUuid()); }
                            if (!"".equals(rel.getWeaknessUuid())) { suggestions.getWeaknessSuggestions().add(rel.getWeaknessUuid()); }
                            suggestions.getRelationSuggestions().add(rel);
                        }
                    }
                }
            }
        }
        return suggestions;
    }

    /***************************/
    /** FIX NON ASCII **/
    /***************************/
    public void fixNonASCIIValues(String versionRef) {
        // Runs fixASCII over the names and descriptions of risk patterns, component definitions,
        // use cases, threats, weaknesses and controls, plus the test steps of weaknesses and
        // controls. References, standards and categories are not touched. A null field makes
        // fixASCII throw, which stops the pass partway with earlier items already changed.
        final ILEVersion version = dataService.getVersion(versionRef);

        // LIBRARIES
        for (IRLibrary l : version.getLibraries().values()) {
            for (IRRiskPattern item : l.getRiskPatterns().values()) {
                item.setName(fixASCII(item.getRef(), item.getName()));
                item.setDesc(fixASCII(item.getRef(), item.getDesc()));
            }
            for (IRComponentDefinition item : l.getComponentDefinitions().values()) {
                item.setName(fixASCII(item.getRef(), item.getName()));
                item.setDesc(fixASCII(item.getRef(), item.getDesc()));
            }
        }

        // USECASES
        for (IRUseCase item : version.getUsecases().values()) {
            item.setName(fixASCII(item.getRef(), item.getName()));
            item.setDesc(fixASCII(item.getRef(), item.getDesc()));
        }

        // THREATS
        for (IRThreat item : version.getThreats().values()) {
            item.setName(fixASCII(item.getRef(), item.getName()));
            item.setDesc(fixASCII(item.getRef(), item.getDesc()));
        }

        // WEAKNESSES
        for (IRWeakness item : version.getWeaknesses().values()) {
            item.setName(fixASCII(item.getRef(), item.getName()));
            item.setDesc(fixASCII(item.getRef(), item.getDesc()));
            item.getTest().setSteps(fixASCII(item.getRef(), item.getTest().getSteps()));
        }

        // CONTROLS
        for (IRControl item : version.getControls().values()) {
            item.setName(fixASCII(item.getRef(), item.getName()));
            item.setDesc(fixASCII(item.getRef(), item.getDesc()));
            item.setName(fixASCII(item.getRef(), item.getName()));
            item.getTest().setSteps(fixASCII(item.getRef(), item.getTest().getSteps()));
        }
    }

    /**
     * Builds an absolute, normalised path for name under base and rejects anything outside base or
     * equal to it. normalize resolves ".." first, and startsWith compares whole path elements, so
     * with base /w/versions: "v1.irius" gives /w/versions/v1.irius; "../x" gives /w/x and is
     * rejected; "." gives the base itself and is rejected. An absolute name replaces the base on
     * resolve and is rejected unless it lies inside it, and a relative base is made absolute
     * against the working directory.
     */
    static Path resolveInside(String base, String name) {
        final Path basePath = Paths.get(base).toAbsolutePath().normalize();
        final Path resolved = basePath.resolve(name).normalize();
        if (!resolved.startsWith(basePath) || resolved.equals(basePath)) {
            throw new ILEException("Invalid version reference: " + name);
        }
        return resolved;
    }

    /**
     * Swaps every character found in ILEConstants.nonAsciiCodes for its mapped text.
     * String.replace swaps all copies of that character at once, so later copies are already gone
     * when the loop reaches them. The index then moves to the end of the mapped text, so the
     * character after it is looked at next even when the mapped text is empty, and a character
     * mapped to itself is passed over. The ref is used only in the log line. A null text throws
     * NullPointerException.
     */
    private String fixASCII(String ref, String text) {
        for (int i = 0; i < text.length(); i++) {
            // The char is widened to int, so the map lookup uses an Integer key.
            int code = text.charAt(i);
            if (ILEConstants.nonAsciiCodes.containsKey(code)) {
                logger.debug(ref + ": Replaced " + text.charAt(i) + " with " + ILEConstants.nonAsciiCodes.get(code));
                text = text.replace(Character.toString(text.charAt(i)), ILEConstants.nonAsciiCodes.get(code));
                // For a character mapped to a two-character text, i moves one extra step, and the
                // loop's increment then lands after both inserted characters so they are not
                // rescanned.
                i += ILEConstants.nonAsciiCodes.get(code).length() - 1;
            }
        }
        return text;
    }

}
