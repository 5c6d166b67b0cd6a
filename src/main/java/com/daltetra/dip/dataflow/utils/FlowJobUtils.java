/*
 * Builds a SmartLogTail from log lines, keeping their order and, when a pattern is given, only the
 * lines in which it is found.
 */
package com.daltetra.dip.dataflow.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import com.daltetra.dip.utils.SmartLogTail;

/**
 * Helpers of job logs.
 */
public class FlowJobUtils {
    /** The lines as a log tail, keeping only those matching the filter when one is given. */
    public static SmartLogTail getSmartLogTail(List<String> lines, Pattern filter) {
        SmartLogTail tail = new SmartLogTail();
        tail.lines = new ArrayList<>();
        for (String l : lines) {
            // find() matches anywhere in the line: e.g. pattern "ERROR" keeps "12:01 ERROR disk
            // full".
            if (filter == null || filter.matcher(l).find()) tail.lines.add(l);
        }
        return tail;
    }
}
