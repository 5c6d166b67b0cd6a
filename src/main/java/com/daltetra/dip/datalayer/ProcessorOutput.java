package com.daltetra.dip.datalayer;

import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;

/**
 * Where a stream of rows goes.
 */
public interface ProcessorOutput {
    /** A row, with one value per column of the factory. */
    void emitRow(String[] row, StreamColumnFactory cf) throws Exception;

    /** The stream has ended. */
    void lastRowEmitted() throws Exception;
}
