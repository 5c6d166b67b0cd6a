/*
 * Plain holder listing the metric ids to show; it starts empty, which means all.
 */
package com.daltetra.dip.metrics;

import java.util.ArrayList;
import java.util.List;

/**
 * The metrics shown for an object, by id; none listed: all of them.
 */
public class DisplayedMetricsSet {
    public List<String> metrics = new ArrayList<>();
}
