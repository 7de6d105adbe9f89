/*
 * Wraps one string of steps; Lombok generates accessors and constructor.
 */
package com.evnodor.editor.models.request;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class TestRequest {

  private String steps;

}
