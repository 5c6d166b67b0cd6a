/*
 * Streams one dataset through its handler's RowReader into a ProcessorOutput, sampling row by row,
 * and returns how many rows it emitted.
 */
package com.daltetra.dip.datasets;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.security.AuthCtx;

import java.util.List;
import java.util.Random;

/**
 * Reads the rows of a dataset, as the selection samples them, and pushes them to an output, in the
 * caller's thread. The caller ends the output.
 */
public class UniversalSingleThreadPusher {
    public static long push(AuthCtx authCtx, Dataset dataset, StreamableDatasetSelection selection, ProcessorOutput output,
                            StreamColumnFactory cf, StreamRowFactory rf) throws Exception {
        SamplingParam sp = selection.samplingParam;
        // A given seed makes the RANDOM_FIXED_RATIO draw repeatable for the same input order.
        Random random = sp.seed == null ? new Random() : new Random(sp.seed);
        long rows = 0;
        try (DatasetHandler h = DatasetHandlerFactory.build(authCtx, dataset);
             DatasetHandler.RowReader reader = h.read(null)) {
            List<String> columns = reader.columns();
            int[] indexes = new int[columns.size()];
            // indexes[i] is the slot that reader column i takes in rows built by rf; it is fixed
            // once, before reading.
            for (int i = 0; i < indexes.length; i++) indexes[i] = cf.column(columns.get(i));
            String[] values;
            // Only HEAD_SEQUENTIAL is capped, and a negative maxRecords means no cap. The cap is
            // checked before next(), so with maxRecords 3 no fourth row is read.
            while ((sp.samplingMethod != SamplingParam.Method.HEAD_SEQUENTIAL || sp.maxRecords < 0 || rows < sp.maxRecords)
                    && (values = reader.next()) != null) {
                // A row is kept when nextDouble() < ratio, so ratio 0.25 keeps about a quarter and
                // ratio 1 keeps all; skipped rows are not counted.
                if (sp.samplingMethod == SamplingParam.Method.RANDOM_FIXED_RATIO && random.nextDouble() >= sp.ratio) continue;
                String[] row = rf.newRow(cf);
                // Copies as many cells as both arrays have, leaving other slots as rf made them.
                for (int i = 0; i < indexes.length && i < values.length; i++) row[indexes[i]] = values[i];
                output.emitRow(row, cf);
                rows++;
            }
        }
        return rows;
    }
}
