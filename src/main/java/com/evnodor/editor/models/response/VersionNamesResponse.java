package com.evnodor.editor.models.response;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Pairs one project ref with its version refs; the Set keeps each ref only once.
 */
@Data
@AllArgsConstructor
public class VersionNamesResponse {

    private String project; // Project ref
    private Set<String> versions; // Set of version refs
}
