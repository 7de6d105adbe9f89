/*
 * A risk pattern element that holds only the inherited ref, name, description and UUID. The
 * four-argument constructor takes uuid last but passes it first to the base constructor.
 */
package com.evnodor.editor.models.elements;

import com.evnodor.editor.models.IRBaseElement;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class IRRiskPattern extends IRBaseElement {

    public IRRiskPattern (String ref, String name, String desc){
        super(ref, name, desc);
    }

    public IRRiskPattern (String ref, String name, String desc, String uuid){
        super(uuid, ref, name, desc);
    }

}
