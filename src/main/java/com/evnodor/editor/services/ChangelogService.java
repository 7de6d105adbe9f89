package com.evnodor.editor.services;

import com.evnodor.editor.models.graph.ChangelogReport;
import com.evnodor.editor.models.graph.Graph;
import com.evnodor.editor.models.graph.GraphList;
import com.evnodor.editor.models.graph.LibrarySummariesResponse;
import com.evnodor.editor.models.request.ChangelogRequest;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Compares two libraries or two versions: the first of the request is the old side, the second
 * the new one.
 */
@Service
@RequiredArgsConstructor
public class ChangelogService {

    private final DataService dataService;

    private ChangelogRequest request;

    public void setChangelogItems(ChangelogRequest changelogRequest) {
        this.request = changelogRequest;
    }

    public Graph getLibraryChanges() {
        throw new UnsupportedOperationException("Changelogs: issue 7");
    }

    public GraphList getVersionChanges() {
        throw new UnsupportedOperationException("Changelogs: issue 7");
    }

    public LibrarySummariesResponse getLibrarySummaries() {
        throw new UnsupportedOperationException("Changelogs: issue 7");
    }

    public Graph getLibrarySpecificChanges(String libraryRef) {
        throw new UnsupportedOperationException("Changelogs: issue 7");
    }

    public String createChangelogBetweenVersionsSimple() {
        throw new UnsupportedOperationException("Changelogs: issue 7");
    }

    public ChangelogReport generateRelationsChangelog() {
        throw new UnsupportedOperationException("Changelogs: issue 7");
    }
}
