/*
 * Copies a dataset's rows as a background future. startCopy_NT wraps copy in a SimpleFutureThread
 * whose payload targets the target dataset, and returns its response without waiting. copy either
 * stores the source schema on the target in a write transaction or just loads both datasets in a
 * read one. It then streams every source row into the target, matching columns by name, and clears
 * the target's cache after writing.
 */
package com.daltetra.dip.datasets;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.datasets.DatasetDeletionService;
import com.daltetra.dip.server.datasets.DatasetSaveService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DatasetLocUtils.DatasetLoc;
import com.google.gson.reflect.TypeToken;

/**
 * Copies the rows of one dataset into another, in the background: the target's columns are filled
 * from the source's columns of the same name (none: empty).
 */
public class DatasetCopier {
    @Autowired private FutureService futureService;
    @Autowired private TransactionService transactionService;
    @Autowired private DatasetAccessService datasetAccessService;
    @Autowired private DatasetSaveService saveService;
    @Autowired private DatasetDeletionService deletionService;

    public DatasetCopier() {
        // Injection happens in the constructor, through SpringUtils, so an instance made with new
        // gets its services.
        SpringUtils.getInstance().autowire(this);
    }

    public static class CopyResult {
        /**
         * The number of rows written.
         */
        public long rows;
    }

    /**
     * No permission check. With syncSchema, the target first takes the source's schema. Answers the
     * copy's future at once.
     */
    public FutureResponse<CopyResult> startCopy_NT(DSSAuthCtx caller, DatasetLoc source, DatasetLoc target, boolean syncSchema,
                                                   Output.WriteMode writeMode) throws InterruptedException {
        return futureService.runFuture(new SimpleFutureThread<CopyResult>(caller) {
            @Override
            protected CopyResult compute() throws Exception {
                // The copy runs on the future's thread, as the caller who started it.
                return copy(caller, source, target, syncSchema, writeMode);
            }

            @Override
            public FuturePayload getPayload() {
                FuturePayload payload = FuturePayload.newSimple("copyDataset", "Copy " + source + " to " + target);
                payload.targets.add(new FuturePayload.FuturePayloadTarget(target.getProjectKey(), target.getName(), target.getName(), "DATASET"));
                return payload;
            }
        }, 0, new TypeToken<FutureResponse<CopyResult>>() {});
    }

    private CopyResult copy(DSSAuthCtx authCtx, DatasetLoc sourceLoc, DatasetLoc targetLoc, boolean syncSchema, Output.WriteMode writeMode) throws Exception {
        Dataset source;
        Dataset target;
        // The schema is committed before any row is read, so the target keeps the new schema even
        // if the copy then fails.
        if (syncSchema) {
            try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
                source = datasetAccessService.getMandatoryUnsafe(sourceLoc.getProjectKey(), sourceLoc.getName());
                target = datasetAccessService.getMandatoryUnsafe(targetLoc.getProjectKey(), targetLoc.getName());
                Schema schema = source.getSchema();
                // The target takes the source's schema with userModified set to false, whatever
                // the source's flag was.
                schema.userModified = false;
                target.setSchema(schema);
                saveService.save(target.projectKey, target.name, target.serialize(), authCtx);
                t.commit("Copied the schema of " + sourceLoc + " to " + targetLoc);
            }
        } else {
            // The read transaction only loads the datasets, and it closes before the row copy
            // starts.
            try (Transaction t = transactionService.beginRead()) {
                source = datasetAccessService.getMandatoryUnsafe(sourceLoc.getProjectKey(), sourceLoc.getName());
                target = datasetAccessService.getMandatoryUnsafe(targetLoc.getProjectKey(), targetLoc.getName());
            }
        }
        CopyResult ret = new CopyResult();
        // The reader, the target handler and the source handler are closed in that order, after
        // writing ends or fails.
        try (DatasetHandler in = DatasetHandlerFactory.build(authCtx, source); DatasetHandler out = DatasetHandlerFactory.build(authCtx, target);
             DatasetHandler.RowReader reader = in.read(null)) {
            List<String> sourceColumns = reader.columns();
            List<Integer> mapping = new ArrayList<>();
            // mapping.get(i) is the source index of target column i, or -1 when the source lacks
            // it. E.g. source [id, name, age] and target [name, city] give [1, -1], so row
            // ["7","Ann","30"] becomes ["Ann", null].
            for (String col : target.getSchema().getColumns().stream().map(c -> c.name).toList()) mapping.add(sourceColumns.indexOf(col));
            // APPEND adds to the target's data; every other write mode replaces it.
            try (DatasetHandler.RowWriter writer = out.write(writeMode == Output.WriteMode.APPEND)) {
                String[] row;
                while ((row = reader.next()) != null) {
                    // The interrupt flag is checked once per row, so aborting the future ends the
                    // copy at the next row.
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedException("Copy aborted");
                    String[] mapped = new String[mapping.size()];
                    for (int i = 0; i < mapped.length; i++) mapped[i] = mapping.get(i) >= 0 ? row[mapping.get(i)] : null;
                    writer.write(mapped);
                    ret.rows++;
                }
            }
        }
        // Reached only after the writer has closed without error.
        deletionService.clearCache_NT(target);
        return ret;
    }
}
