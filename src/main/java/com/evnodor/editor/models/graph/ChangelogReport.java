package com.evnodor.editor.models.graph;

import com.evnodor.editor.models.elements.IRExtendedRelation;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Relations added, deleted and modified between two versions, each holding refs.
 */
@Data
public class ChangelogReport {

    private List<IRExtendedRelation> added = new ArrayList<>();
    private List<IRExtendedRelation> deleted = new ArrayList<>();
    private List<IRExtendedRelation> modified = new ArrayList<>();
}
