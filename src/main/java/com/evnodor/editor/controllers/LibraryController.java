/*
 * Serves REST endpoints for one library inside one version, where both are picked by the
 * versionRef and libraryRef path segments. Reports, rule graphs and mitigation checks are
 * read-only calls to LibraryFacade. Relations, risk patterns and components each get list, add,
 * update and delete handlers that forward to the facade. Some handlers chain two facade calls so
 * the response reflects the state left by the first call.
 */
package com.evnodor.editor.controllers;

import com.evnodor.editor.facades.LibraryFacade;
import com.evnodor.editor.models.elements.IRComponentDefinition;
import com.evnodor.editor.models.elements.IRRelation;
import com.evnodor.editor.models.elements.IRRiskPattern;
import com.evnodor.editor.models.graph.Graph;
import com.evnodor.editor.models.reports.IRLibraryReport;
import com.evnodor.editor.models.reports.IRMitigationReport;
import com.evnodor.editor.models.request.ComponentRequest;
import com.evnodor.editor.models.request.LibraryUpdateRequest;
import com.evnodor.editor.models.request.RelationRequest;
import com.evnodor.editor.models.request.RiskPatternRequest;

import java.util.Collection;
import java.util.List;

import lombok.AllArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@AllArgsConstructor
public class LibraryController {

  /**
   * Filled through the constructor that Lombok generates; Spring injects it as the single
   * constructor argument.
   */
  private final LibraryFacade libraryFacade;

  @GetMapping("/version/{versionRef}/{libraryRef}/report")
  public ResponseEntity<IRLibraryReport> getLibraryReport(@PathVariable String versionRef, @PathVariable String libraryRef) {
    return ResponseEntity.ok(libraryFacade.createLibraryReport(versionRef, libraryRef));
  }

  @GetMapping("/version/{versionRef}/{libraryRef}/getRulesGraph")
  public ResponseEntity<Graph> getRulesGraph(@PathVariable String versionRef, @PathVariable String libraryRef) {
    return ResponseEntity.ok(libraryFacade.createRulesGraph(versionRef, libraryRef));
  }

  @GetMapping("/version/{versionRef}/{libraryRef}/checkMitigation")
  public ResponseEntity<IRMitigationReport> checkMitigation(@PathVariable String versionRef, @PathVariable String libraryRef) {
    return ResponseEntity.ok(libraryFacade.checkMitigation(versionRef, libraryRef));
  }

  /**
   * This handler is a GET that still changes data: it rebalances first, then runs the same check
   * as checkMitigation, so the returned report reflects the balanced values.
   */
  @GetMapping("/version/{versionRef}/{libraryRef}/balanceMitigation")
  public ResponseEntity<IRMitigationReport> balanceMitigation(@PathVariable String versionRef, @PathVariable String libraryRef) {
    libraryFacade.balanceMitigation(versionRef, libraryRef);
    return ResponseEntity.ok(libraryFacade.checkMitigation(versionRef, libraryRef));
  }

  /**
   * The response has an empty body with status 200; the format segment is passed to the facade as
   * received.
   */
  @GetMapping("/version/{versionRef}/{libraryRef}/export/{format}")
  public ResponseEntity<Void> exportLibrary(@PathVariable String versionRef, @PathVariable String libraryRef, @PathVariable String format) {
    libraryFacade.exportLibrary(versionRef, libraryRef, format);
    return ResponseEntity.ok().build();
  }

  @PutMapping("/version/{versionRef}/{libraryRef}")
  public ResponseEntity<IRLibraryReport> updateLibrary(@PathVariable String versionRef, @PathVariable String libraryRef, @RequestBody LibraryUpdateRequest body) {
    libraryFacade.updateLibrary(versionRef, libraryRef, body);
    // When the body carries a ref, the report is built for that ref instead of the path's. For
    // example, a PUT to /version/v1/libA with ref "libB" returns the report for libB, and a null
    // ref keeps libA.
    return ResponseEntity.ok(libraryFacade.createLibraryReport(versionRef, body.getRef() != null ? body.getRef() : libraryRef));
  }

  @GetMapping("/version/{versionRef}/{libraryRef}/relation")
  public ResponseEntity<Collection<IRRelation>> listRelations(@PathVariable String versionRef, @PathVariable String libraryRef) {
    return ResponseEntity.ok(libraryFacade.listRelations(versionRef, libraryRef));
  }

  /**
   * Adding takes a RelationRequest, while updating and deleting take IRRelation objects.
   */
  @PostMapping("/version/{versionRef}/{libraryRef}/relation")
  public ResponseEntity<IRRelation> addRelation(@PathVariable String versionRef, @PathVariable String libraryRef, @RequestBody RelationRequest body) {
    return ResponseEntity.ok(libraryFacade.addRelation(versionRef, libraryRef, body));
  }

  @PutMapping("/version/{versionRef}/{libraryRef}/relation")
  public ResponseEntity<IRRelation> updateRelation(@PathVariable String versionRef, @PathVariable String libraryRef, @RequestBody IRRelation body) {
    return ResponseEntity.ok(libraryFacade.updateRelation(versionRef, libraryRef, body));
  }

  @DeleteMapping("/version/{versionRef}/{libraryRef}/relation")
  public ResponseEntity<Void> deleteRelation(@PathVariable String versionRef, @PathVariable String libraryRef, @RequestBody List<IRRelation> body) {
    // Deletions run one facade call at a time in list order; if one throws, the loop stops and the
    // items before it have already been handed to the facade. An empty list deletes nothing and
    // still returns 200.
    for (IRRelation req : body) {
      libraryFacade.deleteRelation(versionRef, libraryRef, req);
    }
    return ResponseEntity.ok().build();
  }

  @GetMapping("/version/{versionRef}/{libraryRef}/riskPattern")
  public ResponseEntity<Collection<IRRiskPattern>> listRiskPatterns(@PathVariable String versionRef, @PathVariable String libraryRef) {
    return ResponseEntity.ok(libraryFacade.listRiskPatterns(versionRef, libraryRef));
  }

  @PostMapping("/version/{versionRef}/{libraryRef}/riskPattern")
  public ResponseEntity<IRRiskPattern> addRiskPattern(@PathVariable String versionRef, @PathVariable String libraryRef, @RequestBody RiskPatternRequest body) {
    return ResponseEntity.ok(libraryFacade.addRiskPattern(versionRef, libraryRef, body));
  }

  /**
   * Unlike relations and components, the update here takes the same RiskPatternRequest type used
   * for adding.
   */
  @PutMapping("/version/{versionRef}/{libraryRef}/riskPattern")
  public ResponseEntity<IRRiskPattern> updateRiskPattern(@PathVariable String versionRef, @PathVariable String libraryRef, @RequestBody RiskPatternRequest body) {
    return ResponseEntity.ok(libraryFacade.updateRiskPattern(versionRef, libraryRef, body));
  }

  @DeleteMapping("/version/{versionRef}/{libraryRef}/riskPattern")
  public ResponseEntity<Void> deleteRiskPattern(@PathVariable String versionRef, @PathVariable String libraryRef, @RequestBody List<IRRiskPattern> body) {
    // Same per-item loop as deleteRelation: items go to the facade in order, and an exception
    // stops the remaining ones.
    for (IRRiskPattern req : body) {
      libraryFacade.deleteRiskPattern(versionRef, libraryRef, req);
    }
    return ResponseEntity.ok().build();
  }

  @GetMapping("/version/{versionRef}/{libraryRef}/component")
  public ResponseEntity<Collection<IRComponentDefinition>> listComponents(@PathVariable String versionRef, @PathVariable String libraryRef) {
    return ResponseEntity.ok(libraryFacade.listComponents(versionRef, libraryRef));
  }

  @PostMapping("/version/{versionRef}/{libraryRef}/component")
  public ResponseEntity<IRComponentDefinition> addComponent(@PathVariable String versionRef, @PathVariable String libraryRef, @RequestBody ComponentRequest body) {
    // Adding takes a ComponentRequest, while updating and deleting take IRComponentDefinition
    // objects.
    return ResponseEntity.ok(libraryFacade.addComponent(versionRef, libraryRef, body));
  }

  @PutMapping("/version/{versionRef}/{libraryRef}/component")
  public ResponseEntity<IRComponentDefinition> updateComponent(@PathVariable String versionRef, @PathVariable String libraryRef, @RequestBody IRComponentDefinition body) {
    return ResponseEntity.ok(libraryFacade.updateComponent(versionRef, libraryRef, body));
  }

  @DeleteMapping("/version/{versionRef}/{libraryRef}/component")
  public ResponseEntity<Void> deleteComponent(@PathVariable String versionRef, @PathVariable String libraryRef, @RequestBody List<IRComponentDefinition> body) {
    // Each listed component is deleted through a separate facade call, so a failure partway leaves
    // the earlier items processed.
    for (IRComponentDefinition req : body) {
      libraryFacade.deleteComponent(versionRef, libraryRef, req);
    }
    return ResponseEntity.ok().build();
  }
}
