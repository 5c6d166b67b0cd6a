/*
 * Plain data for one user-defined meaning, read from and written to JSON by MeaningsDAO. Which of
 * pattern, entries and mappings applies depends on type, and nothing here checks that they agree.
 */
package com.daltetra.dip.meanings.model;

import java.util.List;

/**
 * A meaning defined by users: a label and a description, and what tells a value of it (a list of
 * values, a mapping of values, or a pattern).
 */
public class UserDefinedMeaning {
    public enum UDMType {
        DECLARATIVE, VALUES_LIST, VALUES_MAPPING, PATTERN
    }

    /** A value of the meaning, with the color it is shown in. */
    public static class Entry {
        public String value;
        public String color;
    }

    /** A value that stands for an entry of the meaning. */
    public static class Mapping {
        public String from;
        public Entry to;
    }

    /**
     * On load, MeaningsDAO sets this from the file name, whatever the stored body holds.
     */
    public String id;
    public String label;
    public String description;
    public UDMType type;
    public String pattern;
    public List<Entry> entries;
    public List<Mapping> mappings;
}
