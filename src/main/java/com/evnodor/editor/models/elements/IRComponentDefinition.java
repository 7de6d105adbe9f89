package com.evnodor.editor.models.elements;

import com.evnodor.editor.models.IRBaseElement;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * Component definition of a library: its category ref, whether it is visible ("true"/"false") and
 * the refs of the risk patterns it carries, in their own order.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class IRComponentDefinition extends IRBaseElement {

    private String categoryRef;
    private String visible;
    private List<String> riskPatternRefs = new ArrayList<>();

    public IRComponentDefinition(String ref, String name, String desc, String categoryRef, String visible) {
        super(ref, name, desc);
        this.categoryRef = categoryRef;
        this.visible = visible;
    }

    public IRComponentDefinition(String uuid, String ref, String name, String desc, String categoryRef, String visible) {
        super(uuid, ref, name, desc);
        this.categoryRef = categoryRef;
        this.visible = visible;
    }
}
