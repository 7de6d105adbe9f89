/*
 * Lombok data holder linking an item, given by UUID string and ItemType, to a reference UUID; only
 * an all-args constructor exists.
 */
package com.evnodor.editor.models.request;

import com.evnodor.editor.models.elements.ItemType;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class ReferenceItemRequest {

  private String itemUuid;
  private ItemType itemType;
  private String referenceUuid;
}
