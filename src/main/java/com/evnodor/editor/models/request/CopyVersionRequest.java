/*
 * Lombok data holder naming a source version and a ref; constructor order is srcVersion, then ref.
 */
package com.evnodor.editor.models.request;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class CopyVersionRequest {

  private String srcVersion;
  private String ref;
}
