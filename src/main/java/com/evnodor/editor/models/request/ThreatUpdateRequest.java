package com.evnodor.editor.models.request;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Partial update of the threat with this uuid: a null field keeps its value.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ThreatUpdateRequest {

  private String uuid;

  private String ref;

  private String name;

  private String desc;

  private RiskRatingRequest riskRating;

  private List<String> mitre;

  private List<String> stride;
}
