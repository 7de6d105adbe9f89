package com.evnodor.editor.models.request;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Body of a new control. A null list keeps the control's empty default.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ControlRequest {

  private String ref;

  private String name;

  private List<String> baseStandard;

  private List<String> baseStandardSection;

  private List<String> scope;

  private List<String> mitre;
}
