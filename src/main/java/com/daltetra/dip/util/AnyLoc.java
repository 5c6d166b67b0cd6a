/*
 * Represents a project key and local id pair, resolved from smart references or full names and
 * written back in the shortest form the context project needs; equality and hashing use both
 * parts.
 */
package com.daltetra.dip.util;

import java.util.Objects;

/**
 * Where an object of a project is: its project and its id in the project. A smart reference
 * {@code OTHERKEY.id} names an object of another project; a plain id, one of the current project.
 */
public class AnyLoc {
    public final String projectKey;
    public final String localId;

    public AnyLoc(String projectKey, String localId) {
        this.projectKey = projectKey;
        this.localId = localId;
    }

    /**
     * Splits at the first dot: SALES.orders gives SALES and orders, and a.b.c gives a and b.c.
     * With no dot, or with a dot in first place, the whole ref is an id in the context project.
     */
    public static AnyLoc resolveSmart(String contextProjectKey, String ref) {
        int dot = ref.indexOf('.');
        if (dot > 0) return new AnyLoc(ref.substring(0, dot), ref.substring(dot + 1));
        return new AnyLoc(contextProjectKey, ref);
    }

    /** The place a full name {@code KEY.id} gives. */
    public static AnyLoc resolveFull(String fullName) {
        int dot = fullName.indexOf('.');
        // A missing dot, or a leading one as in .orders, is rejected.
        if (dot <= 0) throw new IllegalArgumentException("Not a full name (KEY.id): " + fullName);
        return new AnyLoc(fullName.substring(0, dot), fullName.substring(dot + 1));
    }

    /** {@code KEY.id}. */
    public String getProjectKey() {
        return projectKey;
    }

    public String getLocalId() {
        return localId;
    }

    public String getFullName() {
        return projectKey + "." + localId;
    }

    /** The place with both parts set: this one (a smart reference is resolved when it is made). */
    public AnyLoc resolved() {
        return this;
    }

    /** The reference as the context project writes it: the plain id for one of its own objects. */
    public String getSmartName(String contextProjectKey) {
        // Seen from project SALES, SALES.orders is written as orders, while OTHER.orders stays in
        // full.
        return projectKey.equals(contextProjectKey) ? localId : getFullName();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AnyLoc other && Objects.equals(projectKey, other.projectKey) && Objects.equals(localId, other.localId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(projectKey, localId);
    }

    @Override
    public String toString() {
        return getFullName();
    }

    /**
     * Returns the same value as getLocalId.
     */
    public String getId() {
        return localId;
    }
}
