/*
 * Pairs a standard reference with a supported-standard reference under its own uuid. Equality,
 * hashing and ordering use only the two reference strings and never the uuid. Two copies that
 * differ only by uuid therefore count as one entry in hash or sorted collections.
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
public class IRStandard implements Comparable<IRStandard> {
    private String uuid;
    private String supportedStandardRef;
    private String standardRef;

    /**
     * Draws a fresh random uuid on every call; use the three-argument form to keep an existing
     * one.
     */
    public IRStandard(String supportedStandardRef, String standardRef) {
        this.uuid = UUID.randomUUID().toString();
        this.supportedStandardRef = supportedStandardRef;
        this.standardRef = standardRef;
    }

    public IRStandard(String uuid, String supportedStandardRef, String standardRef) {
        this.uuid = uuid;
        this.supportedStandardRef = supportedStandardRef;
        this.standardRef = standardRef;
    }

    /**
     * Written out by hand so the uuid stays out of identity; Lombok does not generate equals or
     * hashCode when they already exist.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        IRStandard that = (IRStandard) o;
        return Objects.equals(supportedStandardRef, that.supportedStandardRef) &&
                Objects.equals(standardRef, that.standardRef);
    }

    @Override
    public int hashCode() {
        return Objects.hash(supportedStandardRef, standardRef);
    }

    /**
     * Compares standardRef first and supportedStandardRef only on a tie, matching equals:
     * standardRef "A" with supported "S2" sorts before standardRef "B" with supported "S1". A null
     * ref throws NullPointerException.
     */
    @Override
    public int compareTo(@NotNull IRStandard o) {
        return Comparator.comparing(IRStandard::getStandardRef)
                .thenComparing(IRStandard::getSupportedStandardRef)
                .compare(this, o);
    }
}
