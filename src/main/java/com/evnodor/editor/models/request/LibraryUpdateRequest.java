package com.evnodor.editor.models.request;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Update of a library: a null field keeps its value.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class LibraryUpdateRequest {

  private String ref;

  private String name;

  private String desc;

  private String revision;

  private String filename;

  private String enabled;
}
