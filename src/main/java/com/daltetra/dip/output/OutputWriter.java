/*
 * init must be called first, with the column factory, and then exactly one of lastRowEmitted or
 * cancel ends the write; each of the three may throw any exception back to its caller.
 */
package com.daltetra.dip.output;

import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;

/**
 * Writes rows out (into files, a table...): started with the columns of the stream, then ended, or
 * cancelled with what it wrote removed.
 */
public interface OutputWriter {
    void init(StreamColumnFactory cf) throws Exception;

    void lastRowEmitted() throws Exception;

    void cancel() throws Exception;
}
