package com.evnodor.editor.models.request;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Body of a new component definition; visible is "true" or "false".
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ComponentRequest {

  private String ref;

  private String name;

  private String desc;

  private String categoryRef;

  private String visible;

  private List<String> riskPatternRefs;
}
