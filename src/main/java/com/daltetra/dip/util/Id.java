/*
 * Holds a single id, which a JSON serializer writes as an object with one id member.
 */
package com.daltetra.dip.util;

/**
 * An answer made of one id: {@code {"id": ...}}.
 */
public class Id {
    public String id;

    public Id(String id) {
        this.id = id;
    }
}
