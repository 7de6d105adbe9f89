/*
 * Lombok data holder for two version strings, built only through the all-args constructor.
 */
package com.evnodor.editor.models.request;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class ChangelogVersionRequest {

  private String firstVersion;
  private String secondVersion;
}
