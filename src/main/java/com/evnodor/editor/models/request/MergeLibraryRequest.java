/*
 * Lombok data holder naming source and destination version and library pairs; constructor
 * arguments follow field order, srcVersion through dstLibrary.
 */
package com.evnodor.editor.models.request;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class MergeLibraryRequest {

  private String srcVersion;
  private String srcLibrary;
  private String dstVersion;
  private String dstLibrary;
}
