/*
 * Mitigation summary for one use case and threat, with its message, error flag, total, controls
 * and relations.
 */
package com.evnodor.editor.models.reports;

import com.evnodor.editor.models.elements.IRControlItem;
import com.evnodor.editor.models.elements.IRRelation;

import java.util.List;
import java.util.Set;

import lombok.Data;

/**
 * Model containing the mitigation summaries and the rules/components involved.
 */
@Data
public class IRMitigationItem {

	private String usecaseRef;
	private String threatRef;
	private String message;
	/**
	 * Lombok drops the "is" prefix here, giving the accessors isError() and setError().
	 */
	private boolean isError;
	private String total;
	private List<IRControlItem> controls;
	private Set<IRRelation> relations;
}
