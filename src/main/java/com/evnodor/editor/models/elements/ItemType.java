/*
 * Four item kinds: threat, weakness test, control, control test.
 */
package com.evnodor.editor.models.elements;

public enum ItemType {
    THREAT,
    WEAKNESS_TEST,
    CONTROL,
    CONTROL_TEST
}
