/*
 * Pairs a supported-standard reference with a standard reference, both held as strings.
 */
package com.evnodor.editor.models.request;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class StandardRequest {

  private String supportedStandardRef;

  private String standardRef;

}
