/*
 * Carries only a name and a url, with no ref or uuid.
 */
package com.evnodor.editor.models.request;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Body of a new reference.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ReferenceRequest {

  private String name;

  private String url;
}
