/*
 * Manages the project held by DataService and its versions: creating them, loading and saving them
 * as JSON .irius files, copying versions and merging libraries across versions. One Jackson
 * ObjectMapper handles the files and also makes deep copies, so copied or merged elements are
 * separate objects that keep their uuids. Merging matches risk patterns and component definitions
 * by ref, rules by name and relations by their five uuids. It then pulls in the version-level
 * elements that the newly added relations use. The service also draws the project as a graph and
 * reads the standards table from the config folder.
 */
package com.evnodor.editor.services;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.evnodor.editor.configuration.ILEConstants;
import com.evnodor.editor.configuration.Safety;
import com.evnodor.editor.exceptions.ILEException;
import com.evnodor.editor.models.ILEProject;
import com.evnodor.editor.models.ILEVersion;
import com.evnodor.editor.models.IRBaseElement;
import com.evnodor.editor.models.elements.IRCategoryComponent;
import com.evnodor.editor.models.elements.IRComponentDefinition;
import com.evnodor.editor.models.elements.IRControl;
import com.evnodor.editor.models.elements.IRLibrary;
import com.evnodor.editor.models.elements.IRReference;
import com.evnodor.editor.models.elements.IRRelation;
import com.evnodor.editor.models.elements.IRRiskPattern;
import com.evnodor.editor.models.elements.IRRule;
import com.evnodor.editor.models.elements.IRStandard;
import com.evnodor.editor.models.elements.IRSupportedStandard;
import com.evnodor.editor.models.elements.IRThreat;
import com.evnodor.editor.models.elements.IRUseCase;
import com.evnodor.editor.models.elements.IRWeakness;
import com.evnodor.editor.models.graph.Graph;
import com.evnodor.editor.models.reports.IRProjectReport;
import com.evnodor.editor.models.request.MergeLibraryRequest;
import com.evnodor.editor.models.response.VersionNamesResponse;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dhatim.fastexcel.reader.ReadableWorkbook;
import org.springframework.stereotype.Service;
import org.springframework.util.FileSystemUtils;

/**
 * Spring service for the current project held by DataService, its versions and the project and
 * version files under the appdir folder.
 */
@Service
@AllArgsConstructor
public class ProjectService {

    private static final Logger logger = LogManager.getLogger(ProjectService.class);
    /**
     * One mapper serves file reads and writes, the uuid reads in addMissing and every deep copy.
     */
    private static final ObjectMapper mapper = new ObjectMapper();
    private final DataService dataService;

    /***********************************/
    /** PROJECT **/
    /***********************************/
    public ILEProject getCurrentProject() {
        return dataService.getProject();
    }

    /**
     * The new project has no versions and replaces the current one, unless its ref is unsafe.
     */
    public ILEProject createProject(IRBaseElement element) {
        // Only the ref, name and desc of the argument are used, wrapped in a fresh IRBaseElement.
        final ILEProject project = new ILEProject(new IRBaseElement(element.getRef(), element.getName(), element.getDesc()));
        // Replaces the current project in DataService without saving it first.
        dataService.setProject(project);
        return project;
    }

    public List<String> listProjects() {
        final File dir = new File(ILEConstants.PROJECTS_FOLDER);
        // listFiles returns null when the projects folder is missing or unreadable, and
        // requireNonNull then throws NullPointerException. Example: files demo.irius, a.irius and
        // notes.txt give [a, demo].
        return Arrays.stream(Objects.requireNonNull(dir.listFiles())).map(File::getName).filter(x -> x.endsWith(".irius"))
                .map(x -> x.substring(0, x.length() - ".irius".length())).sorted().collect(Collectors.toList());
    }

    public void saveProject() {
        final ILEProject project = dataService.getProject();
        logger.info("Saving project " + project.getRef());
        try {
            // The file name is the project ref plus .irius, resolved under the projects folder by
            // VersionService.resolveInside. The IOException detail is not passed on in the
            // ILEException.
            mapper.writeValue(VersionService.resolveInside(ILEConstants.PROJECTS_FOLDER, project.getRef() + ".irius").toFile(), project);
        } catch (IOException e) {
            throw new ILEException("Failed to save project");
        }
    }

    public ILEProject loadProjectFromFile(String projectRef) {
        logger.info("Loading project " + projectRef);
        try {
            // The parsed project goes through loadProject, so it replaces the current project like
            // any other load.
            return loadProject(mapper.readValue(VersionService.resolveInside(ILEConstants.PROJECTS_FOLDER, projectRef + ".irius").toFile(), ILEProject.class));
        } catch (IOException e) {
            throw new ILEException("Failed to load project " + projectRef);
        }
    }

    public ILEProject loadProject(ILEProject project) {
        dataService.setProject(project);
        return project;
    }

    public IRProjectReport getProjectReport() {
        return dataService.getProjectReport();
    }

    /**
     * Empties the export folder of a version, output/<folder>, and keeps the folder itself.
     */
    public void cleanFolder(String folder) {
        // Checked before the name reaches a path.
        if (!Safety.isSafeInput(folder)) {
            throw new ILEException("Folder name is not valid: " + folder);
        }
        final File[] files = VersionService.resolveInside(ILEConstants.OUTPUT_FOLDER, folder).toFile().listFiles();
        // A missing folder makes listFiles return null and is left alone. Each entry, file or
        // subfolder, is deleted together with its contents.
        if (files != null) {
            for (File f : files) {
                FileSystemUtils.deleteRecursively(f);
            }
        }
    }

    /***********************************/
    /** VERSIONS **/
    /***********************************/
    public void createVersion(String versionRef) {
        dataService.putVersion(new ILEVersion(versionRef));
    }

    public void deleteVersion(String versionRef) {
        dataService.removeVersion(versionRef);
    }

    public VersionNamesResponse listVersionNames() {
        final ILEProject project = dataService.getProject();
        // The TreeSet sorts the names into a separate set, so later version changes do not alter
        // this response.
        return new VersionNamesResponse(project.getRef(), new TreeSet<>(project.getVersions().keySet()));
    }

    /**
     * The copy shares nothing with its source.
     */
    public void copyVersion(String srcVersion, String versionRef) {
        // The deep copy keeps the source's uuids and is renamed only after copying, so the source
        // version's name stays as it was.
        final ILEVersion copy = copy(dataService.getExistingVersion(srcVersion), ILEVersion.class);
        copy.setVersion(versionRef);
        dataService.putVersion(copy);
    }

    /**
     * Reads versions/<versionRef>.irius, as VersionService.saveVersion writes it, into the project.
     */
    public void loadVersionFromFile(String versionRef) {
        logger.info("Loading version " + versionRef);
        final ILEVersion version;
        try {
            version = mapper.readValue(VersionService.resolveInside(ILEConstants.VERSIONS_FOLDER, versionRef + ".irius").toFile(), ILEVersion.class);
        } catch (IOException e) {
            throw new ILEException("Failed to load version " + versionRef);
        }
        // The version is added only after a successful read, so a failed read leaves the project
        // unchanged.
        dataService.putVersion(version);
    }

    /***********************************/
    /** MERGE **/
    /***********************************/
    public List<String> mergeLibraries(MergeLibraryRequest request) {
        final ILEVersion srcVersion = dataService.getExistingVersion(request.getSrcVersion());
        final ILEVersion dstVersion = dataService.getExistingVersion(request.getDstVersion());
        return merge(srcVersion, dataService.getExistingLibrary(srcVersion, request.getSrcLibrary()), dstVersion, dataService.getExistingLibrary(dstVersion, request.getDstLibrary()));
    }

    /**
     * Builds the version "<src>-full": copies of the version-level elements of src and one library
     * "<src>-full" holding every library of src merged.
     */
    public ILEVersion generateFullLibraryFromVersion(String srcVersion) {
        final ILEVersion src = dataService.getExistingVersion(srcVersion);
        final String ref = srcVersion + "-full";
        // full starts as a deep copy of src and already holds src's version-level elements under
        // their uuids, so merge's addMissing calls find them and add none again.
        final ILEVersion full = copy(src, ILEVersion.class);
        full.setVersion(ref);
        // The copied libraries are dropped so that the new version holds only the merged library.
        full.setLibraries(new HashMap<>());
        final IRLibrary fullLibrary = new IRLibrary(ref);
        full.getLibraries().put(ref, fullLibrary);
        // Registered before merging. The merges then fill fullLibrary through the references held
        // here, and their lists of additions are discarded.
        dataService.putVersion(full);
        // When libraries of src share a risk pattern ref, component ref or rule name, the one
        // merged first is kept.
        for (IRLibrary lib : src.getLibraries().values()) {
            merge(src, lib, full, fullLibrary);
        }
        return full;
    }

    /**
     * Copies into dst each risk pattern and component definition (matched by ref), rule (by name)
     * and relation (by its five uuids) of src that it lacks. Relations of a risk pattern that dst
     * already holds under the same ref are pointed at dst's risk pattern. The version-level
     * elements that the copied items use and dstVersion lacks come along, matched by uuid.
     */
    private List<String> merge(ILEVersion srcVersion, IRLibrary src, ILEVersion dstVersion, IRLibrary dst) {
        final List<String> added = new ArrayList<>();
        // Maps each src risk pattern uuid to its uuid in dst. That is its own uuid when copied,
        // since copy keeps uuids, or the uuid of the dst pattern with the same ref.
        final Map<String, String> rpUuids = new HashMap<>();
        for (IRRiskPattern rp : src.getRiskPatterns().values()) {
            // Linear search by ref, and the first match wins if dst holds several patterns with
            // that ref.
            IRRiskPattern existing = dst.getRiskPatterns().values().stream().filter(x -> x.getRef().equals(rp.getRef())).findFirst().orElse(null);
            if (existing == null) {
                existing = copy(rp, IRRiskPattern.class);
                dst.getRiskPatterns().put(existing.getUuid(), existing);
                added.add("Risk pattern added: " + rp.getRef());
            }
            rpUuids.put(rp.getUuid(), existing.getUuid());
        }
        for (IRComponentDefinition comp : src.getComponentDefinitions().values()) {
            if (dst.getComponentDefinitions().values().stream().noneMatch(x -> x.getRef().equals(comp.getRef()))) {
                dst.getComponentDefinitions().put(comp.getUuid(), copy(comp, IRComponentDefinition.class));
                added.add("Component definition added: " + comp.getRef());
                // Categories are matched to the component's categoryRef by ref, then added by uuid
                // if dstVersion lacks them.
                srcVersion.getCategories().values().stream().filter(x -> x.getRef().equals(comp.getCategoryRef()))
                        .forEach(x -> addMissing(dstVersion.getCategories(), x, IRCategoryComponent.class, "Category", added));
            }
        }
        for (IRRule rule : src.getRules()) {
            // Rules are matched by name alone, so a src rule with different content but the same
            // name is not copied.
            if (dst.getRules().stream().noneMatch(x -> x.getName().equals(rule.getName()))) {
                dst.getRules().add(copy(rule, IRRule.class));
                added.add("Rule added: " + rule.getName());
            }
        }
        for (IRRelation rel : src.getRelations().values()) {
            final IRRelation r = copy(rel, IRRelation.class);
            // Example: src pattern uuid A matched dst pattern B by ref, so a relation A/uc/t/w/c
            // is stored as B/uc/t/w/c. Uuids not in the map, such as "", are kept.
            r.setRiskPatternUuid(rpUuids.getOrDefault(rel.getRiskPatternUuid(), rel.getRiskPatternUuid()));
            // Compared after remapping, so a relation already present under dst's pattern is
            // skipped. Mitigation is not compared, so dst keeps its own value.
            if (dst.getRelations().values().stream().anyMatch(x -> sameElements(x, r))) {
                continue;
            }
            // The copy keeps the src relation uuid unless dst already uses it. In that case a
            // random uuid keeps the existing entry from being overwritten.
            if (dst.getRelations().containsKey(r.getUuid())) {
                r.setUuid(UUID.randomUUID().toString());
            }
            dst.getRelations().put(r.getUuid(), r);
            added.add("Relation added: " + r.getUuid());
            // Only relations actually added pull their elements across.
            addUsedElements(srcVersion, dstVersion, r, added);
        }
        return added;
    }

    private static boolean sameElements(IRRelation a, IRRelation b) {
        // Objects.equals treats two null parts as equal. The relation uuid and mitigation are left
        // out of the comparison.
        return Objects.equals(a.getRiskPatternUuid(), b.getRiskPatternUuid()) && Objects.equals(a.getUsecaseUuid(), b.getUsecaseUuid())
                && Objects.equals(a.getThreatUuid(), b.getThreatUuid()) && Objects.equals(a.getWeaknessUuid(), b.getWeaknessUuid())
                && Objects.equals(a.getControlUuid(), b.getControlUuid());
    }

    /**
     * Copies into dstVersion the use case, threat, weakness and control of the relation, with the
     * references, standards and supported standards they link, where dstVersion lacks them.
     */
    private void addUsedElements(ILEVersion srcVersion, ILEVersion dstVersion, IRRelation r, List<String> added) {
        // Relation parts stored as "" or unknown uuids find no element in srcVersion, so
        // addMissing returns false for them.
        addMissing(dstVersion.getUsecases(), srcVersion.getUsecases().get(r.getUsecaseUuid()), IRUseCase.class, "Use case", added);
        final IRThreat threat = srcVersion.getThreats().get(r.getThreatUuid());
        // References are followed only for a threat added now. addMissing returns true only for a
        // non-null element, so threat is set inside this branch.
        if (addMissing(dstVersion.getThreats(), threat, IRThreat.class, "Threat", added)) {
            addReferences(srcVersion, dstVersion, threat.getReferences().values(), added);
        }
        final IRWeakness weakness = srcVersion.getWeaknesses().get(r.getWeaknessUuid());
        if (addMissing(dstVersion.getWeaknesses(), weakness, IRWeakness.class, "Weakness", added)) {
            // A weakness's references are read from its test.
            addReferences(srcVersion, dstVersion, weakness.getTest().getReferences().values(), added);
        }
        final IRControl control = srcVersion.getControls().get(r.getControlUuid());
        if (addMissing(dstVersion.getControls(), control, IRControl.class, "Control", added)) {
            addReferences(srcVersion, dstVersion, control.getReferences().values(), added);
            addReferences(srcVersion, dstVersion, control.getTest().getReferences().values(), added);
            // The standards map's values are standard uuids in srcVersion. Each newly added
            // standard brings the supported standards whose ref matches its supportedStandardRef.
            for (String standardUuid : control.getStandards().values()) {
                final IRStandard standard = srcVersion.getStandards().get(standardUuid);
                if (addMissing(dstVersion.getStandards(), standard, IRStandard.class, "Standard", added)) {
                    srcVersion.getSupportedStandards().values().stream().filter(x -> x.getSupportedStandardRef().equals(standard.getSupportedStandardRef()))
                            .forEach(x -> addMissing(dstVersion.getSupportedStandards(), x, IRSupportedStandard.class, "Supported standard", added));
                }
            }
        }
    }

    private void addReferences(ILEVersion srcVersion, ILEVersion dstVersion, Collection<String> referenceUuids, List<String> added) {
        for (String uuid : referenceUuids) {
            addMissing(dstVersion.getReferences(), srcVersion.getReferences().get(uuid), IRReference.class, "Reference", added);
        }
    }

    /**
     * Puts a copy of element into map under its uuid unless the map holds that uuid; answers
     * whether it did. A null element adds nothing.
     */
    private <T> boolean addMissing(Map<String, T> map, T element, Class<T> type, String kind, List<String> added) {
        if (element == null) {
            return false;
        }
        // T has no common accessor here, so the element is turned into a field map to read its
        // uuid and a label.
        final Map<?, ?> fields = mapper.convertValue(element, Map.class);
        final String uuid = (String) fields.get("uuid");
        // Presence is checked by uuid alone, so an element with the same ref under another uuid is
        // still added.
        if (map.containsKey(uuid)) {
            return false;
        }
        // A copy is stored, so later edits in one version do not reach the other.
        map.put(uuid, copy(element, type));
        // The label is the ref if set, otherwise the name if that field exists (even when null),
        // otherwise the uuid.
        added.add(kind + " added: " + (fields.get("ref") != null ? fields.get("ref") : fields.containsKey("name") ? fields.get("name") : uuid));
        return true;
    }

    /***********************************/
    /** GRAPH AND STANDARDS **/
    /***********************************/
    /**
     * Draws the current project: a node for it, for each version, for each library of a version
     * and for each component definition of a library, each joined by an edge to what holds it.
     * Node ids are paths (project/version/library/component uuid), so copies in other versions
     * stay apart.
     */
    public Graph getArchitectureGraph() {
        final ILEProject project = dataService.getProject();
        final Graph graph = new Graph(project.getRef());
        // The project node has no parent edge, and every other node gets one edge from the node
        // that holds it.
        graph.getNodes().add(new Graph.Node(project.getRef(), project.getName(), "project", null));
        for (ILEVersion version : project.getVersions().values()) {
            // Example: project p, version 1.0, library lib and component uuid u give the ids
            // p/1.0, p/1.0/lib and p/1.0/lib/u.
            final String versionId = project.getRef() + "/" + version.getVersion();
            addNode(graph, project.getRef(), versionId, version.getVersion(), "version");
            for (IRLibrary library : version.getLibraries().values()) {
                final String libraryId = versionId + "/" + library.getRef();
                addNode(graph, versionId, libraryId, library.getName(), "library");
                for (IRComponentDefinition comp : library.getComponentDefinitions().values()) {
                    addNode(graph, libraryId, libraryId + "/" + comp.getUuid(), comp.getName(), "component");
                }
            }
        }
        return graph;
    }

    private static void addNode(Graph graph, String parentId, String id, String label, String type) {
        graph.getNodes().add(new Graph.Node(id, label, type, null));
        graph.getEdges().add(new Graph.Edge(parentId, id));
    }

    /**
     * Reads config/standards_info.xlsx: each row under the header holds a supported standard ref
     * and a standard ref. Answers the standards of each supported standard ref, or null when the
     * file is missing or unreadable.
     */
    public HashMap<String, List<IRStandard>> getOriginalStandardNames() {
        final HashMap<String, List<IRStandard>> standards = new HashMap<>();
        // try-with-resources closes the workbook on both the normal and the error path.
        try (ReadableWorkbook workbook = new ReadableWorkbook(new File(ILEConstants.CONFIG_FOLDER, "standards_info.xlsx"))) {
            // skip(1) drops the header row. Rows with the same text in cell 0 are grouped into one
            // list in row order, and each IRStandard gets the text of cells 0 and 1.
            workbook.getFirstSheet().read().stream().skip(1).forEach(row -> standards.computeIfAbsent(row.getCellText(0), k -> new ArrayList<>())
                    .add(new IRStandard(row.getCellText(0), row.getCellText(1))));
        } catch (IOException e) {
            logger.error("Failed to read standards_info.xlsx: " + e.getMessage());
            // Any IOException, a missing file included, yields null rather than an empty map, so
            // callers have to check for null.
            return null;
        }
        return standards;
    }

    /***********************************/
    /** HELPERS **/
    /***********************************/
    /**
     * A deep copy through JSON, so the copy shares nothing with its source.
     */
    private static <T> T copy(T element, Class<T> type) {
        // The uuid field survives the round trip, which merge and addMissing rely on when matching
        // copies by uuid.
        return mapper.convertValue(element, type);
    }
}
