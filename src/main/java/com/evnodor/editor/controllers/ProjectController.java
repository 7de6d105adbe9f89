/*
 * Exposes project-level operations over HTTP under /project, and every handler hands its input to
 * the injected ProjectFacade and wraps the result in a 200 response. The controller keeps no state
 * of its own: the current project, its versions and the stored files all sit behind the facade.
 * Several handlers name no project at all (saving, reporting, listing versions), so they act on
 * whatever project the facade currently holds. Calls that change versions answer with the
 * refreshed list of version names rather than the changed version itself.
 */
package com.evnodor.editor.controllers;

import com.evnodor.editor.facades.ProjectFacade;
import com.evnodor.editor.models.ILEProject;
import com.evnodor.editor.models.ILEVersion;
import com.evnodor.editor.models.IRBaseElement;
import com.evnodor.editor.models.reports.IRProjectReport;
import com.evnodor.editor.models.request.CopyVersionRequest;
import com.evnodor.editor.models.request.MergeLibraryRequest;
import com.evnodor.editor.models.response.VersionNamesResponse;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequiredArgsConstructor
public class ProjectController {

    /**
     * Lombok builds a constructor for this final field and Spring injects it; it is the only
     * collaborator, so any behaviour beyond routing belongs in the facade.
     */
    private final ProjectFacade projectFacade;

    @GetMapping(value = "/project")
    public ResponseEntity<ILEProject> getCurrentProject(){
        return ResponseEntity.ok(projectFacade.getCurrentProject());
    }

    @GetMapping(value = "/project/list")
    public ResponseEntity<List<String>> listProjects(){
        return ResponseEntity.ok(projectFacade.listProjects());
    }

    /**
     * The folder arrives as a single path segment and is passed on unchanged, so a name containing
     * a slash does not match this route.
     */
    @GetMapping(value = "/project/cleanFolder/{folder}")
    public ResponseEntity<Void> cleanFolder(@PathVariable String folder){
        projectFacade.cleanFolder(folder);
        return ResponseEntity.ok().build();
    }

    @PostMapping(value = "/project")
    public ResponseEntity<ILEProject> createNewProject(@RequestBody IRBaseElement project){
        return ResponseEntity.ok(projectFacade.createNewProject(project));
    }

    /**
     * Marked deprecated: it takes a whole project in the body, while the route below takes only a
     * name and leaves reading the file to the facade.
     */
    @PostMapping(value = "/project/load")
    @Deprecated
    public ResponseEntity<ILEProject> loadProject(@RequestBody ILEProject project){
        return ResponseEntity.ok(projectFacade.loadProject(project));
    }

    @GetMapping(value = "/project/load/{project}")
    public ResponseEntity<ILEProject> loadProjectFromFile(@PathVariable String project){
        return ResponseEntity.ok(projectFacade.loadProjectFromFile(project));
    }

    @GetMapping(value = "/project/save")
    public ResponseEntity<Void> saveProject(){
        projectFacade.saveProject();
        return ResponseEntity.ok().build();
    }

    @GetMapping(value = "/project/versions")
    public ResponseEntity<VersionNamesResponse> listVersionNames(){
        return ResponseEntity.ok(projectFacade.listVersionNames());
    }

    /**
     * The version list is read after the create call, so the response already contains the new
     * name; if the facade throws, no list is read and the exception goes to Spring.
     */
    @PostMapping(value = "/project/version/{version}")
    public ResponseEntity<VersionNamesResponse> createVersion(@PathVariable String version){
        projectFacade.createVersion(version);
        return ResponseEntity.ok(projectFacade.listVersionNames());
    }

    /**
     * Same order as create: delete first, then list, so the removed name is already gone from the
     * response.
     */
    @DeleteMapping(value = "/project/version/{version}")
    public ResponseEntity<VersionNamesResponse> deleteVersion(@PathVariable String version){
        projectFacade.deleteVersion(version);
        return ResponseEntity.ok(projectFacade.listVersionNames());
    }

    @PostMapping(value = "/project/version/copy")
    public ResponseEntity<VersionNamesResponse> copyVersion(@RequestBody CopyVersionRequest body){
        // Only the source version and the new reference are read from the request body.
        projectFacade.copyVersion(body.getSrcVersion(), body.getRef());
        return ResponseEntity.ok(projectFacade.listVersionNames());
    }

    @GetMapping(value = "/project/version/load/{version}")
    public ResponseEntity<VersionNamesResponse> loadVersionFromFile(@PathVariable String version){
        // Loads the named version from file and then answers with the version list rather than the
        // loaded version.
        projectFacade.loadVersionFromFile(version);
        return ResponseEntity.ok(projectFacade.listVersionNames());
    }

    @GetMapping(value = "/project/report")
    public ResponseEntity<IRProjectReport> getProjectReport(){
        return ResponseEntity.ok(projectFacade.getProjectReport());
    }

    /**
     * The whole request body is forwarded, and the facade's list of strings is returned as it is.
     */
    @PostMapping(value = "/project/mergeLibraries")
    public ResponseEntity<List<String>> mergeLibraries(@RequestBody MergeLibraryRequest body){
        return ResponseEntity.ok(projectFacade.mergeLibraries(body));
    }

    /**
     * Reuses MergeLibraryRequest but reads only its source version, so any other fields in the
     * body are ignored on this route.
     */
    @PostMapping(value = "/project/generateFullLibrary")
    public ResponseEntity<ILEVersion> generateFullLibraryFromVersion(@RequestBody MergeLibraryRequest body){
        return ResponseEntity.ok(projectFacade.generateFullLibraryFromVersion(body.getSrcVersion()));
    }

}
