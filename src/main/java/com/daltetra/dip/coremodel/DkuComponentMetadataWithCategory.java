/*
 * The same plain display data plus one more string field, with no behaviour.
 */
package com.daltetra.dip.coremodel;

/**
 * How a plugin component shows itself, with the category it is listed under.
 */
public class DkuComponentMetadataWithCategory extends DkuComponentMetadata {
    public String category;
}
