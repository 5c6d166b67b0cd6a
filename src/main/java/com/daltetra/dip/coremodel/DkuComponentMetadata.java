/*
 * Plain display data for a plugin component; its fields are null until set.
 */
package com.daltetra.dip.coremodel;

/**
 * How a plugin component shows itself: label, description and icon.
 */
public class DkuComponentMetadata {
    public String label;
    public String description;
    public String icon;
}
