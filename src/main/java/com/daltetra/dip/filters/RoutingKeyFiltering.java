/*
 * Two-value switch telling whether a target filters routing keys or accepts all.
 */
package com.daltetra.dip.filters;

/**
 * Which routing keys a target takes: all, or only those it lists.
 */
public enum RoutingKeyFiltering {
    ALL,
    INCLUDED
}
