/*
 * Describes a threat by reference, name and description, nesting a risk rating plus MITRE and
 * STRIDE string lists.
 */
package com.evnodor.editor.models.request;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class ThreatRequest {

  private String ref;

  private String name;

  private String desc;

  private RiskRatingRequest riskRating;

  private List<String> mitre;

  private List<String> stride;

}
