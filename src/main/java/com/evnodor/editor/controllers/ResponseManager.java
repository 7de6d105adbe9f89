package com.evnodor.editor.controllers;

import org.springframework.http.ResponseEntity;

/**
 * Response manager to unify responses for CRUD operations
 *
 */
public class ResponseManager {
  /**
   * Response manager for CRUD operations with result Even if there is an object to return
   * @param ok
   * @param o
   * @return Response entity
   */
  public static ResponseEntity<Object> response(boolean ok, Object o) {
    // When ok is false, o is discarded and the reply is an empty 400.
    if(ok) {
      if(o != null) {
        return ResponseEntity.ok(o);
      } else {
        // An ok result with no payload gives a 200 with an empty body.
        return ResponseEntity.ok().build();
      }
    } else {
      return ResponseEntity.badRequest().build();
    }
  }

  /**
   * Response manager for CRUD operations with simple result
   * @param ok
   * @return Response entity
   */
  public static ResponseEntity<Object> simpleResponse(boolean ok) {
    if(ok) {
      return ResponseEntity.ok().build();
    } else {
      return ResponseEntity.badRequest().build();
    }

  }
}
