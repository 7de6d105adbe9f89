/*
 * Lombok data holder wrapping one component string, set by constructor or setter.
 */
package com.evnodor.editor.models.request;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class ContentReportRequest {

  private String component;
}
