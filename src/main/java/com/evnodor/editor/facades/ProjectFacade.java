/*
 * Spring component that gives one entry point to project, version-lifecycle and changelog
 * operations. Project and version calls forward one-to-one to ProjectService. Each changelog
 * method is a two-step sequence on ChangelogService: setChangelogItems first hands the request to
 * the service, then a getter with no arguments produces a graph, a graph list, a text, a report or
 * summaries. Because those getters receive no request, they work from what the preceding
 * setChangelogItems call set up, so the two calls must stay in that order within each method. The
 * facade itself holds only the two injected services.
 */
package com.evnodor.editor.facades;

import com.evnodor.editor.models.ILEProject;
import com.evnodor.editor.models.ILEVersion;
import com.evnodor.editor.models.IRBaseElement;
import com.evnodor.editor.models.graph.ChangelogReport;
import com.evnodor.editor.models.graph.Graph;
import com.evnodor.editor.models.graph.GraphList;
import com.evnodor.editor.models.graph.LibrarySummariesResponse;
import com.evnodor.editor.models.reports.IRProjectReport;
import com.evnodor.editor.models.request.ChangelogRequest;
import com.evnodor.editor.models.request.MergeLibraryRequest;
import com.evnodor.editor.models.response.VersionNamesResponse;
import com.evnodor.editor.services.ChangelogService;
import com.evnodor.editor.services.ProjectService;

import java.util.List;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
public class ProjectFacade {

    private final ProjectService projectService;
    private final ChangelogService changelogService;

    /**
     * Returns the project that ProjectService holds now; loadProject and loadProjectFromFile are
     * the calls that change which project that is.
     */
    public ILEProject getCurrentProject() {
        return projectService.getCurrentProject();
    }

    /**
     * Takes a bare IRBaseElement and returns the ILEProject that ProjectService.createProject
     * builds from it.
     */
    public ILEProject createNewProject(IRBaseElement project) {
        return projectService.createProject(project);
    }

    public List<String> listProjects() {
        return projectService.listProjects();
    }

    public void cleanFolder(String folder) {
        projectService.cleanFolder(folder);
    }

    public void deleteVersion(String version) {
        projectService.deleteVersion(version);
    }

    public void copyVersion(String version, String ref) {
        projectService.copyVersion(version, ref);
    }

    public ILEProject loadProject(ILEProject project) {
        return projectService.loadProject(project);
    }

    /**
     * Takes no argument, so what gets saved is whatever project state ProjectService holds when it
     * is called.
     */
    public void saveProject() {
        projectService.saveProject();
    }

    public ILEProject loadProjectFromFile(String project) {
        return projectService.loadProjectFromFile(project);
    }

    public void loadVersionFromFile(String version) {
        projectService.loadVersionFromFile(version);
    }

    public VersionNamesResponse listVersionNames() {
        return projectService.listVersionNames();
    }

    public void createVersion(String ref) {
        projectService.createVersion(ref);
    }

    public IRProjectReport getProjectReport() {
        return projectService.getProjectReport();
    }

    /**
     * The merge result comes back as a list of strings built by ProjectService.
     */
    public List<String> mergeLibraries(MergeLibraryRequest mergeLibraryRequest) {
        return projectService.mergeLibraries(mergeLibraryRequest);
    }

    public ILEVersion generateFullLibraryFromVersion(String source) {
        return projectService.generateFullLibraryFromVersion(source);
    }

    /**
     * Swapping these two lines would run the getter against whatever items an earlier call left
     * set.
     */
    public Graph createChangelogBetweenLibraries(ChangelogRequest changelogRequest) {
        changelogService.setChangelogItems(changelogRequest);
        return changelogService.getLibraryChanges();
    }

    public GraphList createChangelogBetweenVersions(ChangelogRequest changelogRequest) {
        changelogService.setChangelogItems(changelogRequest);
        return changelogService.getVersionChanges();
    }

    public String createChangelogBetweenVersionsSimple(ChangelogRequest changelogRequest) {
        changelogService.setChangelogItems(changelogRequest);
        return changelogService.createChangelogBetweenVersionsSimple();
    }

    public ChangelogReport generateRelationsChangelog(ChangelogRequest changelogRequest) {
        changelogService.setChangelogItems(changelogRequest);
        return changelogService.generateRelationsChangelog();
    }

    public LibrarySummariesResponse getLibrarySummaries(ChangelogRequest changelogRequest) {
        changelogService.setChangelogItems(changelogRequest);
        return changelogService.getLibrarySummaries();
    }

    public Graph getLibrarySpecificChanges(ChangelogRequest changelogRequest) {
        changelogService.setChangelogItems(changelogRequest);
        // The library ref comes from the same request already handed to setChangelogItems, so both
        // steps see one request.
        return changelogService.getLibrarySpecificChanges(changelogRequest.getLibraryRef());
    }
}
