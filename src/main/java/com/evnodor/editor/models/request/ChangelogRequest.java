/*
 * Lombok data holder for two version and library pairs plus a library reference; constructors:
 * no-args, or all fields in declaration order.
 */
package com.evnodor.editor.models.request;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ChangelogRequest {

  private String firstVersion;
  private String firstLibrary;
  private String secondVersion;
  private String secondLibrary;
  private String libraryRef;
}
