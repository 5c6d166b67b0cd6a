/*
 * Base of export inputs, each subclass passing its fixed kind as type.
 */
package com.daltetra.dip.export.input;

/**
 * What an export reads its rows from.
 */
public abstract class ExportInput {
    public final String type;

    protected ExportInput(String type) {
        this.type = type;
    }
}
