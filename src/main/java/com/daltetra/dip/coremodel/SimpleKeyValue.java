/*
 * A mutable pair of a text key and its text value, both public and null until set.
 */
package com.daltetra.dip.coremodel;

/**
 * A key and its text value.
 */
public class SimpleKeyValue {
    public String key;
    public String value;

    public SimpleKeyValue() {
    }

    public SimpleKeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
