/*
 * The graph list starts empty and non-null, so callers can add to it directly.
 */
package com.evnodor.editor.models.graph;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * One graph per library.
 */
@Data
public class GraphList {

    private List<Graph> graphs = new ArrayList<>();
}
