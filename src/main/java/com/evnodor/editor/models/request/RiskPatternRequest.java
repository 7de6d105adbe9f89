package com.evnodor.editor.models.request;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Body of a new risk pattern, or, with its uuid, a partial update of one.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class RiskPatternRequest {

  private String uuid;

  private String ref;

  private String name;

  private String desc;
}
