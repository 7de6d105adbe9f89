/*
 * Extends the shared base element with a risk rating, mitre and stride string lists and a
 * references map. Lombok equality also compares the base fields through callSuper.
 */
package com.evnodor.editor.models.elements;

import com.evnodor.editor.models.IRBaseElement;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Data
@EqualsAndHashCode(callSuper = true)
public class IRThreat extends IRBaseElement {
    private IRRiskRating riskRating;
    private List<String> mitre;
    private List<String> stride;
    /**
     * TreeMap keeps references sorted by key, so iteration order is stable.
     */
    private TreeMap<String, String> references;

    /**
     * Both constructors fill every collection and set "100" in all four rating slots; only the
     * no-arg constructor leaves these fields null.
     */
    public IRThreat(String uuid, String ref, String name, String desc) {
        super(uuid, ref, name, desc);
        references = new TreeMap<>();
        mitre = new ArrayList<>();
        stride = new ArrayList<>();
        riskRating = new IRRiskRating("100", "100", "100", "100");
    }

    public IRThreat(String ref, String name, String desc) {
        super(ref, name, desc);
        references = new TreeMap<>();
        mitre = new ArrayList<>();
        stride = new ArrayList<>();
        riskRating = new IRRiskRating("100", "100", "100", "100");
    }
}
