/*
 * Names a supported standard by a reference and a name, each under its own uuid. Equality, hashing
 * and ordering look only at reference and name, never the uuid. The same pair under two uuids is
 * therefore one element in a HashSet or TreeSet.
 */
package com.evnodor.editor.models.elements;

import java.util.Comparator;
import java.util.Objects;
import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.jetbrains.annotations.NotNull;

@Data
@NoArgsConstructor
public class IRSupportedStandard implements Comparable<IRSupportedStandard> {
    private String uuid;
    private String supportedStandardRef;
    private String supportedStandardName;

    /**
     * Assigns a new random uuid each time; the three-argument form keeps a given one.
     */
    public IRSupportedStandard(String supportedStandardRef, String supportedStandardName) {
        this.uuid = UUID.randomUUID().toString();
        this.supportedStandardRef = supportedStandardRef;
        this.supportedStandardName = supportedStandardName;
    }

    public IRSupportedStandard(String uuid, String supportedStandardRef, String supportedStandardName) {
        this.uuid = uuid;
        this.supportedStandardRef = supportedStandardRef;
        this.supportedStandardName = supportedStandardName;
    }

    /**
     * Kept by hand so the uuid is left out of equality; Lombok skips generating equals and
     * hashCode when they are present.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        IRSupportedStandard that = (IRSupportedStandard) o;
        return Objects.equals(supportedStandardRef, that.supportedStandardRef) &&
                Objects.equals(supportedStandardName, that.supportedStandardName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(supportedStandardRef, supportedStandardName);
    }

    /**
     * Compares supportedStandardRef first and the name only on a tie: ref "A" with name "Z" sorts
     * before ref "B" with name "A". A null ref or name throws NullPointerException.
     */
    @Override
    public int compareTo(@NotNull IRSupportedStandard o) {
        return Comparator.comparing(IRSupportedStandard::getSupportedStandardRef)
                .thenComparing(IRSupportedStandard::getSupportedStandardName)
                .compare(this, o);
    }
}
