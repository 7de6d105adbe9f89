/*
 * Carries four risk-rating values as strings, with Lombok-generated accessors and all-fields
 * constructor.
 */
package com.evnodor.editor.models.request;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class RiskRatingRequest {

  private String confidentiality;

  private String integrity;

  private String availability;

  private String easeOfExploitation;

}
