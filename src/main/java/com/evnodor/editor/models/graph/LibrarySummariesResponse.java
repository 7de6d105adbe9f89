package com.evnodor.editor.models.graph;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One summary per library ref: its status and the counts of its added, deleted and modified
 * elements.
 */
@Data
public class LibrarySummariesResponse {

    private List<LibrarySummary> summaries = new ArrayList<>();

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class LibrarySummary {
        private String libraryRef;
        private String status;
        private int added;
        private int deleted;
        private int modified;
    }
}
