/*
 * Carries just a ref and a name, with no description field.
 */
package com.evnodor.editor.models.request;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Body of a new category.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class CategoryRequest {

  private String ref;

  private String name;
}
