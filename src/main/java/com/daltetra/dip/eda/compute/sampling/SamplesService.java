/*
 * Turns an object's DataSpec into an in-memory Sample. It resolves the dataset reference against
 * the object's project, loads the dataset definition in a short read transaction, then streams
 * rows from a DatasetHandler reader and keeps them according to the sampling method. Every call
 * reads the dataset again; no sample is kept between calls.
 */
package com.daltetra.dip.eda.compute.sampling;

import java.util.ArrayList;
import java.util.Random;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.datasets.DatasetReadAPIUtils.SamplingParam;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;

/**
 * Builds the samples the statistics compute on, from the rows of a dataset through its handler.
 */
@Service
public class SamplesService {
    static DKULogger logger = DKULogger.getLogger("dku.eda.samples");

    @Autowired private TransactionService transactionService;
    @Autowired private DatasetAccessService datasetAccessService;

    /**
     * The sample of the object's data spec, built from the dataset's current rows (so it never lags
     * behind them): all rows (FULL), the first maxRecords (HEAD_SEQUENTIAL), or each row with
     * probability ratio (RANDOM_FIXED_RATIO, seeded when seed is given).
     */
    public Sample getOrRebuildCurrentSample_NT(AuthCtx authCtx, TaggableObjectRef ref, DataSpec dataSpec) throws Exception {
        AnyLoc loc = AnyLoc.resolveSmart(ref.projectKey, dataSpec.inputDatasetSmartName);
        Dataset dataset;
        // The transaction covers only the definition lookup and is closed before any row is read,
        // so the row scan runs outside it.
        try (Transaction t = transactionService.beginRead()) {
            dataset = datasetAccessService.getMandatory(loc.projectKey, loc.localId);
        }
        // A missing sampling block falls back to default SamplingParam values.
        SamplingParam sp = dataSpec.sampling == null ? new SamplingParam() : dataSpec.sampling;
        // With a seed, RANDOM_FIXED_RATIO keeps the same rows each time unchanged data is read in
        // the same order.
        Random random = sp.seed == null ? new Random() : new Random(sp.seed);
        try (DatasetHandler dh = DatasetHandlerFactory.build(authCtx, dataset); DatasetHandler.RowReader reader = dh.read(null)) {
            Sample sample = new Sample(new ArrayList<>(reader.columns()));
            String[] row;
            // The row limit is tested before reading, so HEAD_SEQUENTIAL stops without fetching
            // one more row; a negative maxRecords means no limit, and the other methods ignore
            // maxRecords.
            while ((sp.samplingMethod != SamplingParam.Method.HEAD_SEQUENTIAL || sp.maxRecords < 0 || sample.rows.size() < sp.maxRecords)
                    && (row = reader.next()) != null) {
                // A row is kept when the draw is below ratio, so ratio 0.1 keeps about one row in
                // ten, ratio 0 keeps none and ratio 1 keeps all.
                if (sp.samplingMethod == SamplingParam.Method.RANDOM_FIXED_RATIO && random.nextDouble() >= sp.ratio) continue;
                sample.rows.add(row);
            }
            logger.info("Built sample of " + loc.getFullName() + " for " + ref.id + ": " + sample.rows.size() + " rows");
            return sample;
        }
    }
}
