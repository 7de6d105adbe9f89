package com.evnodor.editor.models.request;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Body of a new use case.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class UsecaseRequest {

  private String ref;

  private String name;

  private String desc;
}
