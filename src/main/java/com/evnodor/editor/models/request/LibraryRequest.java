/*
 * Lombok data holder for one library reference, created empty and then filled by setter.
 */
package com.evnodor.editor.models.request;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class LibraryRequest {

  private String libraryRef;
}
