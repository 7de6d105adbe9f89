/*
 * Plain rule action holding a name, a value and a project, all text.
 */
package com.evnodor.editor.models.elements;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class IRRuleAction {
    private String name;
    private String value;
    private String project;
}
