/*
 * A plain holder of the kept lines of a log; getLines returns the live list, not a copy.
 */
package com.daltetra.dip.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The last lines of a log.
 */
public class SmartLogTail {
    public List<String> lines = new ArrayList<>();
    /** Whether older lines were dropped to keep the tail short. */
    public boolean truncated;

    public List<String> getLines() {
        return lines;
    }
}
