/*
 * Extends the shared base element with an impact string and an IRTest. Four constructors cover the
 * cases with or without an explicit uuid and with default or given impact and test.
 */
package com.evnodor.editor.models.elements;

import com.evnodor.editor.models.IRBaseElement;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Data
@EqualsAndHashCode(callSuper = true)
public class IRWeakness extends IRBaseElement {
    private String impact;
    private IRTest test;

    /**
     * Defaults impact to "100" and an empty IRTest, as the three-argument form does too.
     */
    public IRWeakness(String uuid, String ref, String name, String desc) {
        super(uuid, ref, name, desc);
        this.impact = "100";
        this.test = new IRTest();
    }

    public IRWeakness(String ref, String name, String desc) {
        super(ref, name, desc);
        this.impact = "100";
        this.test = new IRTest();
    }

    /**
     * Stores impact and test as given, with no null check and no default.
     */
    public IRWeakness(String uuid, String ref, String name, String desc, String impact, IRTest test) {
        super(uuid, ref, name, desc);
        this.impact = impact;
        this.test = test;
    }

    public IRWeakness(String ref, String name, String desc, String impact, IRTest test) {
        super(ref, name, desc);
        this.impact = impact;
        this.test = test;
    }
}
