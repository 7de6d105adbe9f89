package com.evnodor.editor.models.graph;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Nodes and edges drawing what ref names. A node id is unique in its graph; type is one of
 * project, version, library, component, riskPattern, usecase, threat, weakness, control, rule,
 * condition, action; status is added, deleted, modified or unchanged in changelogs, else null.
 */
@Data
@NoArgsConstructor
public class Graph {

    private String ref;
    private List<Node> nodes = new ArrayList<>();
    private List<Edge> edges = new ArrayList<>();

    public Graph(String ref) {
        this.ref = ref;
    }

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class Node {
        private String id;
        private String label;
        private String type;
        private String status;
    }

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class Edge {
        private String from;
        private String to;
    }
}
