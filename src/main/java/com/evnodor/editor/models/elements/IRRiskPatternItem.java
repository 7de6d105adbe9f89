/*
 * Groups use case items in a string-keyed map under a risk pattern ref. The ref constructor starts
 * the map empty, while the no-argument constructor leaves it null.
 */
package com.evnodor.editor.models.elements;

import com.evnodor.editor.models.IRBaseElementNoUUID;

import java.util.HashMap;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class IRRiskPatternItem extends IRBaseElementNoUUID {

    private HashMap<String,IRUseCaseItem> usecases;

    public IRRiskPatternItem(String ref){
        super(ref);
        this.usecases = new HashMap<>();
    }

}
