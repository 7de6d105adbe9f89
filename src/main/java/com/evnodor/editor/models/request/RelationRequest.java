/*
 * Lombok data holder of five UUID strings and a mitigation string; its constructor takes six
 * strings in field order, so a swapped argument compiles unnoticed.
 */
package com.evnodor.editor.models.request;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class RelationRequest {

  private String riskPatternUuid;
  private String usecaseUuid;
  private String threatUuid;
  private String weaknessUuid;
  private String controlUuid;
  private String mitigation;
}
