package com.evnodor.editor.models.request;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Body of a new weakness, or, with its uuid, a partial update of one. Steps go to the weakness's test.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class WeaknessRequest {

  private String uuid;

  private String ref;

  private String name;

  private String desc;

  private String impact;

  private String steps;
}
