package com.evnodor.editor.services;

import com.evnodor.editor.models.reports.IRTestReport;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Runs the consistency checks of a version's libraries.
 */
@Service
@AllArgsConstructor
public class TestService {

    private final DataService dataService;
    private final LibraryService libraryService;

    public IRTestReport runTests(String versionRef) {
        throw new UnsupportedOperationException("Version tests: issue 8");
    }
}
