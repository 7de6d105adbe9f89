package com.evnodor.editor.models.request;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Asks which elements go with an element: type is threat, weakness or control, ref its uuid.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class SuggestionRequest {

  private String type;

  private String ref;
}
