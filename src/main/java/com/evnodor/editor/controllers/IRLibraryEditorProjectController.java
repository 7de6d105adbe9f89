/*
 * Exposes two read-only GET endpoints, each passing straight to the injected project service. The
 * graph endpoint always wraps the service result in 200 OK. The standards endpoint goes through
 * ResponseManager, so a null map from the service becomes 400 Bad Request and any other map
 * becomes 200 with that map as body.
 */
package com.evnodor.editor.controllers;

import com.evnodor.editor.models.elements.IRStandard;
import com.evnodor.editor.models.graph.Graph;
import com.evnodor.editor.services.ProjectService;

import java.util.HashMap;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Rest controller for all end points related to load and manage projects
 */
@RestController
public class IRLibraryEditorProjectController {
  private ProjectService projectService;

  /**
   * Spring injects the service here, so both endpoints share one service instance.
   */
  @Autowired
  public IRLibraryEditorProjectController(ProjectService service) {
    this.projectService = service;
  }

  // =========================================================================================================
  // Get the project as a graph
  // =========================================================================================================
  @GetMapping(value = "/project/getArchitectureGraph")
  public ResponseEntity<Graph> getArchitectureGraph() {
    // A null graph still yields 200, just with an empty body.
    return ResponseEntity.ok(projectService.getArchitectureGraph());
  }

  // =========================================================================================================
  // Get original standard names
  // =========================================================================================================
  @GetMapping(value = "/project/standards")
  public ResponseEntity<Object> getOriginalStandardNames() {
    HashMap<String, List<IRStandard>> originalStandardNames = projectService.getOriginalStandardNames();
    // The null check is the success flag, so an empty map still returns 200 with an empty object.
    return ResponseManager.response(originalStandardNames != null, originalStandardNames);
  }

}
