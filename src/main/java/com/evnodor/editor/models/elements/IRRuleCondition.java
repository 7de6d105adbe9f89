/*
 * Plain rule condition holding a name, a field and a value, all text.
 */
package com.evnodor.editor.models.elements;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class IRRuleCondition {
    private String name;
    private String field;
    private String value;
}
