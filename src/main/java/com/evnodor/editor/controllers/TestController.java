/*
 * Exposes one GET endpoint that runs the tests of the version named in the path through
 * VersionFacade and returns the resulting test report with status 200; the controller stores
 * nothing itself.
 */
package com.evnodor.editor.controllers;

import com.evnodor.editor.facades.VersionFacade;
import com.evnodor.editor.models.reports.IRTestReport;

import lombok.RequiredArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequiredArgsConstructor
public class TestController {

    private final VersionFacade versionFacade;

    @GetMapping(value = "/version/{versionRef}/test")
    public ResponseEntity<IRTestReport> runTests(@PathVariable String versionRef){
        return ResponseEntity.ok(versionFacade.runTests(versionRef));
    }

}
