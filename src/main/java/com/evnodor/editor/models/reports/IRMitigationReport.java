package com.evnodor.editor.models.reports;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Simple report Mitigation model containing a list of risk patterns.
 */
@Data
public class IRMitigationReport {

	/**
	 * Starts as an empty list, so callers can add to it without a null check.
	 */
	private List<IRMitigationRiskPattern> riskPatterns = new ArrayList<IRMitigationRiskPattern>();
}
