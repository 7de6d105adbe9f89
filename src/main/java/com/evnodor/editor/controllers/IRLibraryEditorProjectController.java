package com.evnodor.editor.controllers;

import com.evnodor.editor.models.IRBaseElement;
import com.evnodor.editor.models.IRLibraryEditorProject;
import com.evnodor.editor.models.IRLibraryEditorVersion;
import com.evnodor.editor.models.elements.IRLibrary;
import com.evnodor.editor.models.elements.IRStandard;
import com.evnodor.editor.models.graph.ChangelogReport;
import com.evnodor.editor.models.graph.Graph;
import com.evnodor.editor.models.graph.GraphList;
import com.evnodor.editor.models.reports.IRProjectReport;
import com.evnodor.editor.services.IRLibraryEditorProjectService;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Rest controller for all end points related to load and manage projects
 */
@RestController
public class IRLibraryEditorProjectController {
  /**
   * Set once by the constructor below; Spring injects the service through it.
   */
  private IRLibraryEditorProjectService projectService;

  @Autowired
  public IRLibraryEditorProjectController(IRLibraryEditorProjectService service) {
    this.projectService = service;
  }

  // =========================================================================================================
  // Get current project
  // =========================================================================================================
  @GetMapping(value = "/project")
  public ResponseEntity<IRLibraryEditorProject> getCurrentProject() {
    // Returns 200 with whatever the service holds as the current project, even if that is null.
    return ResponseEntity.ok(projectService.getCurrentProject());
  }

  // =========================================================================================================
  // Get current project report
  // =========================================================================================================
  @GetMapping(value = "/project/report")
  public ResponseEntity<IRProjectReport> getProjectReport() {
    return ResponseEntity.ok(projectService.getCurrentProjectReport());
  }

  // =========================================================================================================
  // Get list of projects
  // =========================================================================================================
  @GetMapping(value = "/project/list")
  public ResponseEntity<List<String>> getProjectList() {
    // Lists project names only; use /project/load/{project} to open one of them.
    return ResponseEntity.ok(projectService.listProjects());
  }

  // =========================================================================================================
  // Clean folder
  // =========================================================================================================
  @GetMapping(value = "/project/cleanFolder/{folder}")
  public ResponseEntity<Object> cleanFolders(@PathVariable String folder) {
    // The service answers with a boolean: true gives an empty 200, false gives an empty 400.
    return ResponseManager.simpleResponse(projectService.cleanFolder(folder));
  }

  // =========================================================================================================
  // Create a new project
  // =========================================================================================================
  @PostMapping(value = "/project/new")
  public ResponseEntity<IRLibraryEditorProject> createNewProject(@RequestBody IRBaseElement project) {
    // The body is read as a plain base element; the service builds the project from it.
    return ResponseEntity.ok(projectService.createNewProject(project));
  }

  // =========================================================================================================
  // Load a project from the request body
  // =========================================================================================================
  @PostMapping(value = "/project/load")
  public ResponseEntity<IRLibraryEditorProject> loadProject(@RequestBody IRLibraryEditorProject project) {
    // Loads a full project sent in the body, unlike the path variant below, which reads it from
    // storage by name.
    return ResponseEntity.ok(projectService.loadProject(project));
  }

  // =========================================================================================================
  // Load a project from a file
  // =========================================================================================================
  @GetMapping(value = "/project/load/{project}")
  public ResponseEntity<IRLibraryEditorProject> loadProjectFromFile(@PathVariable String project) {
    // The path segment is the project name, as returned by /project/list.
    return ResponseEntity.ok(projectService.loadProjectFromFile(project));
  }

  // =========================================================================================================
  // Load a version in a project from a file
  // =========================================================================================================
  @GetMapping(value = "/project/version/load/{version}")
  public ResponseEntity<Object> loadVersionFromFile(@PathVariable String version) {
    // On success the reply is the project's versions map, not the loaded version alone.
    boolean result = projectService.loadVersionFromFile(version);
    if(result) {
      return ResponseEntity.ok(projectService.getVersionsFromProject());
    } else {
      // A failed load gives an empty 400, so the client cannot tell why it failed.
      return ResponseEntity.badRequest().build();
    }
  }

  // =========================================================================================================
  // Save actual project
  // =========================================================================================================
  @GetMapping(value = "/project/save")
  public ResponseEntity<Object> saveProject() {
    // A null payload makes a successful save an empty 200; a failed save is an empty 400.
    return ResponseManager.response(projectService.saveProject(), null);
  }

  // =========================================================================================================
  // Get the project as a graph
  // =========================================================================================================
  @GetMapping(value = "/project/getArchitectureGraph")
  public ResponseEntity<Graph> getArchitectureGraph() {
    return ResponseEntity.ok(projectService.getArchitectureGraph());
  }

  // =========================================================================================================
  // Create a new version
  // =========================================================================================================
  @PostMapping(value = "/project/version/new/{version}")
  public ResponseEntity<HashMap<String, Object>> createNewVersion(@PathVariable String version) {
    // A null version means creation was refused; the client gets an empty 400 instead of the
    // versions map.
    IRLibraryEditorVersion v = projectService.createNewVersion(version);
    if(v != null) {
      return ResponseEntity.ok(projectService.getVersionsFromProject());
    } else {
      return ResponseEntity.badRequest().build();
    }
  }

  // =========================================================================================================
  // Delete a version
  // =========================================================================================================
  @GetMapping(value = "/project/version/del/{version}")
  public ResponseEntity<Object> deleteVersion(@PathVariable String version) {
    // As with create and copy, success returns the updated versions map so the client can refresh
    // its list.
    boolean result = projectService.deleteVersion(version);
    if(result) {
      return ResponseEntity.ok(projectService.getVersionsFromProject());
    } else {
      return ResponseEntity.badRequest().build();
    }
  }

  // =========================================================================================================
  // Copy a version
  // =========================================================================================================
  @PostMapping(value = "/project/version/copy")
  public ResponseEntity<Object> copyVersion(@RequestBody String body) {
    // Malformed JSON makes the JSONObject constructor throw, before any service call.
    JSONObject json = new JSONObject(body);
    // getString throws if a key is missing or not a string, so both keys are required.
    String version = json.getString("srcVersion");
    String ref = json.getString("ref");
    // "ref" is passed on as the second argument, next to the source version.
    boolean result = projectService.copyVersion(version,ref);
    if(result) {
      return ResponseEntity.ok(projectService.getVersionsFromProject());
    } else {
      return ResponseEntity.badRequest().build();
    }
  }

  // =========================================================================================================
  // Get all versions for the actual loaded project
  // =========================================================================================================
  @GetMapping(value = "/project/versions")
  public ResponseEntity<Object> getVersions() {
    HashMap<String, Object> versions = projectService.getVersionsFromProject();
    // A null map gives an empty 400; an empty map is still a 200.
    return ResponseManager.response(versions != null, versions);
  }

  // =========================================================================================================
  // Get changelog between libraries
  // =========================================================================================================
  @PostMapping(value = "/project/diff/libraries")
  public ResponseEntity<Graph> changelogBetweenLibraries(@RequestBody String body) {
    JSONObject json = new JSONObject(body);
    // All four keys are required; a missing key throws before the service is reached.
    return ResponseEntity.ok(projectService.createChangelogBetweenLibraries(json.getString("firstVersion"), json.getString("firstLibrary"), json.getString("secondVersion"), json.getString("secondLibrary")));
  }

  // =========================================================================================================
  // Get changelog between versions
  // =========================================================================================================
  @PostMapping(value = "/project/diff/versions")
  public ResponseEntity<GraphList> changelogBetweenVersions(@RequestBody String body) {
    JSONObject json = new JSONObject(body);
    // Compares two whole versions by their names; the result is a list of graphs.
    return ResponseEntity.ok(projectService.createChangelogBetweenVersions(json.getString("firstVersion"), json.getString("secondVersion")));
  }

  // =========================================================================================================
  // Get simple changelog between versions
  // =========================================================================================================
  @PostMapping(value = "/project/diff/versions/simple", produces = MediaType.APPLICATION_JSON_VALUE)
  public ResponseEntity<String> changelogBetweenVersionsSimple(@RequestBody String body) {
    JSONObject json = new JSONObject(body);
    // The service returns a ready JSON string, which is why this mapping declares JSON output.
    return ResponseEntity.ok(projectService.createChangelogBetweenVersionsSimple(json.getString("firstVersion"), json.getString("secondVersion")));
  }

  // =========================================================================================================
  // Get relations changelog between versions
  // =========================================================================================================
  @PostMapping(value = "/project/diff/versions/relations", produces = MediaType.APPLICATION_JSON_VALUE)
  public ResponseEntity<ChangelogReport> changelogBetweenVersionsRelations(@RequestBody String body) {
    JSONObject json = new JSONObject(body);
    // Same inputs as the version diff above, but it returns a relations changelog report.
    return ResponseEntity.ok(projectService.generateRelationsChangelog(json.getString("firstVersion"), json.getString("secondVersion")));
  }

  // =========================================================================================================
  // Merge two libraries
  // =========================================================================================================
  @PostMapping(value = "/project/mergeLibraries")
  public ResponseEntity<List<String>> mergeLibraries(@RequestBody String body) {
    // Both source and target need a version and a library name; getString throws on any missing
    // key.
    JSONObject json = new JSONObject(body);
    String srcVersion = json.getString("srcVersion");
    String srcLibrary = json.getString("srcLibrary");
    String dstVersion = json.getString("dstVersion");
    String dstLibrary = json.getString("dstLibrary");

    // Both lookups run before the check below, which only tests the libraries.
    IRLibraryEditorVersion srcVersionE = projectService.getVersion(srcVersion);
    IRLibrary srcLibraryE = srcVersionE.getLibrary(srcLibrary);
    IRLibraryEditorVersion dstVersionE = projectService.getVersion(dstVersion);
    IRLibrary dstLibraryE = dstVersionE.getLibrary(dstLibrary);

    // A library name that is not in its version makes getLibrary return null, and the request ends
    // with an empty 400.
    if(srcLibraryE == null || dstLibraryE == null) {
      return ResponseEntity.badRequest().build();
    } else {
      // The reply is the list of strings the merge returns.
      return ResponseEntity.ok(projectService.mergeLibraries(srcVersionE, srcLibraryE, dstVersionE, dstLibraryE));
    }
  }

  // =========================================================================================================
  // Generate a full library pack from a specific version
  // =========================================================================================================
  @PostMapping(value = "/project/generateFullLibrary")
  public ResponseEntity<Object> generateFullLibraryFromVersion(@RequestBody String body) {
    JSONObject json = new JSONObject(body);
    // getString throws when srcVersion is absent or not a string.
    String srcVersion = json.getString("srcVersion");
    return (srcVersion != null) ? ResponseEntity.ok(projectService.generateFullLibraryFromVersion(srcVersion)) : ResponseEntity.badRequest().build();
  }

  // =========================================================================================================
  // Get original standard names
  // =========================================================================================================
  @GetMapping(value = "/project/standards")
  public ResponseEntity<Object> getOriginalStandardNames() {
    HashMap<String, List<IRStandard>> originalStandardNames = projectService.getOriginalStandardNames();
    // A null map of standards becomes an empty 400.
    return ResponseManager.response(originalStandardNames != null, originalStandardNames);
  }

}
