/*
 * Exposes POST endpoints that compare libraries or versions of the loaded project. Each handler
 * passes the ChangelogRequest body unchanged to one ProjectFacade method and returns that method's
 * result with HTTP 200. The handlers keep no state of their own, and all the diff logic lives
 * behind the facade.
 */
package com.evnodor.editor.controllers;

import com.evnodor.editor.facades.ProjectFacade;
import com.evnodor.editor.models.graph.ChangelogReport;
import com.evnodor.editor.models.graph.Graph;
import com.evnodor.editor.models.graph.GraphList;
import com.evnodor.editor.models.graph.LibrarySummariesResponse;
import com.evnodor.editor.models.request.ChangelogRequest;

import lombok.AllArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@AllArgsConstructor
public class ChangelogController {

  /**
   * Filled through the constructor that Lombok generates; with a single constructor, Spring
   * injects the facade there.
   */
  private final ProjectFacade projectFacade;

  @PostMapping("/project/diff/libraries")
  public ResponseEntity<Graph> changelogBetweenLibraries(@RequestBody ChangelogRequest request) {
    return ResponseEntity.ok(projectFacade.createChangelogBetweenLibraries(request));
  }

  @PostMapping("/project/diff/versions")
  public ResponseEntity<GraphList> changelogBetweenVersions(@RequestBody ChangelogRequest request) {
    return ResponseEntity.ok(projectFacade.createChangelogBetweenVersions(request));
  }

  /**
   * Returns per-library summaries for a version comparison; the matching per-library detail comes
   * from the endpoint below.
   */
  @PostMapping("/project/diff/versions/summaries")
  public ResponseEntity<LibrarySummariesResponse> getLibrarySummaries(@RequestBody ChangelogRequest request) {
    return ResponseEntity.ok(projectFacade.getLibrarySummaries(request));
  }

  @PostMapping("/project/diff/versions/library")
  public ResponseEntity<Graph> getLibrarySpecificChanges(@RequestBody ChangelogRequest request) {
    return ResponseEntity.ok(projectFacade.getLibrarySpecificChanges(request));
  }

  /**
   * The result of this variant is a plain String body rather than a graph.
   */
  @PostMapping("/project/diff/versions/simple")
  public ResponseEntity<String> changelogBetweenVersionsSimple(@RequestBody ChangelogRequest request) {
    return ResponseEntity.ok(projectFacade.createChangelogBetweenVersionsSimple(request));
  }

  /**
   * Returns a ChangelogReport built by the facade's relations changelog rather than a Graph.
   */
  @PostMapping("/project/diff/versions/relations")
  public ResponseEntity<ChangelogReport> changelogBetweenVersionsRelations(@RequestBody ChangelogRequest request) {
    return ResponseEntity.ok(projectFacade.generateRelationsChangelog(request));
  }

}
