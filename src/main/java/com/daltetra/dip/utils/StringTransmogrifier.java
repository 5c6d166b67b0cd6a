/*
 * Hands out unique names from one set shared by seeded and produced names; the set is an
 * unsynchronized HashSet, so an instance must stay with one thread.
 */
package com.daltetra.dip.utils;

import java.util.HashSet;
import java.util.Set;

/**
 * Makes names unique: each name it gives differs from the names it was told of and from those it
 * gave before, by a suffix {@code _2}, {@code _3}... when the name is taken.
 */
public class StringTransmogrifier {
    private final Set<String> taken = new HashSet<>();
    private final String separator;

    public StringTransmogrifier() {
        this("_");
    }

    /** Suffixes taken names with the separator and a number. */
    public StringTransmogrifier(String separator) {
        this.separator = separator;
    }

    public void addAlreadyTransmogrified(String name) {
        taken.add(name);
    }

    public String transmogrify(String name) {
        String ret = name;
        // The suffix is always put on the original name, so with "x" and "x_2" taken, "x" gives
        // "x_3", never "x_2_2".
        for (int i = 2; taken.contains(ret); i++) ret = name + separator + i;
        taken.add(ret);
        return ret;
    }
}
