/*
 * Links an item, identified by UUID and type, to a standard UUID; Lombok supplies accessors.
 */
package com.evnodor.editor.models.request;

import com.evnodor.editor.models.elements.ItemType;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class StandardItemRequest {

  private String itemUuid;

  private ItemType itemType;

  private String standardUuid;

}
