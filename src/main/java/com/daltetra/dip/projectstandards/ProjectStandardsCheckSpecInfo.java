/*
 * Descriptive data of one spec, filled by the spec's constructor; params keeps insertion order, so
 * parameters are listed as they were added.
 */
package com.daltetra.dip.projectstandards;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a kind of check does, and the parameters it takes (name to description).
 */
public class ProjectStandardsCheckSpecInfo {
    public String elementType;
    public String label;
    public String description;
    public Map<String, String> params = new LinkedHashMap<>();
}
