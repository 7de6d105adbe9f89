/*
 * Represents a named link with a UUID. Equality and hashing cover all three fields, while sorting
 * uses only name and url.
 */
package com.evnodor.editor.models.elements;

import java.util.Comparator;
import java.util.Objects;
import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class IRReference implements Comparable<IRReference> {
    private String uuid;
    private String name;
    private String url;

    public IRReference(String name, String url) {
        // A fresh random UUID makes two references built from the same name and url unequal.
        this.uuid = UUID.randomUUID().toString();
        this.name = name;
        this.url = url;
    }

    public IRReference(String uuid, String name, String url) {
        this.uuid = uuid;
        this.name = name;
        this.url = url;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        IRReference that = (IRReference) o;
        return Objects.equals(uuid, that.uuid) && Objects.equals(name, that.name) && Objects.equals(url, that.url);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uuid, name, url);
    }

    @Override
    public int compareTo(IRReference o) {
        // Ignores uuid, so two references that differ only in uuid compare as 0 but are not equal,
        // and a sorted set keeps just one of them. A null name or url throws NullPointerException.
        return Comparator
                .comparing(IRReference::getName)
                .thenComparing(IRReference::getUrl)
                .compare(this, o);
    }
}
