/*
 * Carries a supported standard's reference and name; Lombok builds accessors and constructor.
 */
package com.evnodor.editor.models.request;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class SupportedStandardRequest {

  private String supportedStandardRef;

  private String supportedStandardName;

}
