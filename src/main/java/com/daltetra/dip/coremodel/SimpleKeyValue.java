package com.daltetra.dip.coremodel;

/**
 * A key and its value.
 */
public class SimpleKeyValue {
    public String key;
    public String value;
}
