/*
 * Makes an empty row with one slot per column the factory has at the time of the call.
 */
package com.daltetra.dip.datalayer.streamimpl;

/**
 * Makes the rows of a stream: one value (text, null for none) per column of its column factory.
 */
public class StreamRowFactory {
    public String[] newRow(StreamColumnFactory cf) {
        return new String[cf.columnNames().size()];
    }
}
