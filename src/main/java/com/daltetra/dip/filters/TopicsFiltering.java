/*
 * Two-value switch telling whether a target filters event topics or accepts all.
 */
package com.daltetra.dip.filters;

/**
 * Which event topics a target takes: all, or only those it lists.
 */
public enum TopicsFiltering {
    ALL,
    INCLUDED
}
