package com.evnodor.editor.controllers;

import com.evnodor.editor.models.reports.IRTestReport;
import com.evnodor.editor.services.IRLibraryEditorTestService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

/**
 * Rest controller for all end points related to test projects configurations
 *
 */
@RestController
public class IRLibraryEditorTestController {
  /**
   * Logger for this controller.
   */
  private static final Logger logger = LogManager.getLogger(IRLibraryEditorTestController.class);

  private IRLibraryEditorTestService testService;

  @Autowired
  public IRLibraryEditorTestController(IRLibraryEditorTestService service) {
    // Spring injects the test service through this constructor.
    this.testService = service;
  }

  // =========================================================================================================
  // Test a particular version
  // =========================================================================================================
  @GetMapping(value = "/version/{versionRef}/test")
  public ResponseEntity<IRTestReport> runTests(@PathVariable String versionRef) {
    // Always answers 200 with the report for the version named in the path. Failed tests are
    // expected in the report body, not in the HTTP status.
    return ResponseEntity.ok(testService.runTests(versionRef));
  }
}
