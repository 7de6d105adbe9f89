package com.evnodor.editor.models.request;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Partial update of the control with this uuid: a null field keeps its value. Steps go to the control's test.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ControlUpdateRequest {

  private String uuid;

  private String ref;

  private String name;

  private String desc;

  private String state;

  private String cost;

  private String steps;

  private List<String> baseStandard;

  private List<String> baseStandardSection;

  private List<String> scope;

  private List<String> mitre;
}
