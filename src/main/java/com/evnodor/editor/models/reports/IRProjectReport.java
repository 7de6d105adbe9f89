/*
 * Project-level report that copies the ref, name and description of an existing base element and
 * collects version reports in a list that starts empty.
 */
package com.evnodor.editor.models.reports;

import com.evnodor.editor.models.IRBaseElement;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class IRProjectReport extends IRBaseElement {

    private List<IRVersionReport> versionReports;

    public IRProjectReport(IRBaseElement element) {
        super(element.getRef(), element.getName(), element.getDesc());
        this.versionReports = new ArrayList<>();
    }
}
