/*
 * Plain scope data with no logic; all three lists start empty, and the service replaces null lists
 * with empty ones when a scope is created or saved.
 */
package com.daltetra.dip.projectstandards;

import java.util.ArrayList;
import java.util.List;

/**
 * The checks that apply to a set of projects: those named in {@link #projects}, or carrying one of
 * {@link #tags}. A project takes the first scope, in their order, that holds it; else the default one.
 */
public class ProjectStandardsScope {
    public String name;
    public String description;
    /** Ids of checks. */
    public List<String> checks = new ArrayList<>();
    /**
     * Project keys, matched exactly against the key.
     */
    public List<String> projects = new ArrayList<>();
    public List<String> tags = new ArrayList<>();
}
