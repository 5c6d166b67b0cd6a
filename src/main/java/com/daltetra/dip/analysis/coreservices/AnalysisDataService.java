/*
 * Builds an in-memory column table from an analysis's input dataset. It asks the samples service
 * for a head-sequential sample of at most a given number of rows, keyed to the analysis, then
 * turns the sample's rows into columns.
 */
package com.daltetra.dip.analysis.coreservices;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.eda.compute.sampling.DataSpec;
import com.daltetra.dip.eda.compute.sampling.Sample;
import com.daltetra.dip.eda.compute.sampling.SamplesService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.datasets.DatasetReadAPIUtils.SamplingParam;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;
import com.daltetra.dip.shaker.server.MemScriptRunner;
import com.daltetra.dip.util.AnyLoc;

/**
 * The data of a visual analysis: the first rows of its input dataset, read through the samples of the statistics.
 */
@Service
public class AnalysisDataService {
    /**
     * Row cap of the unfiltered table that getCachedUnfiltered_NOTRANSACTION requests.
     */
    public static final int MAX_ROWS = 100000;

    @Autowired private SamplesService samplesService;

    /** The analysis's table with no filter, read from the dataset's current rows; runs outside any transaction. */
    public MemScriptRunner.TableWithReport getCachedUnfiltered_NOTRANSACTION(AnalysisCoreParams acp, AuthCtx authCtx) throws Exception {
        return getTable_NOTRANSACTION(acp, authCtx, MAX_ROWS);
    }

    public MemScriptRunner.TableWithReport getTable_NOTRANSACTION(AnalysisCoreParams acp, AuthCtx authCtx, int maxRows) throws Exception {
        DataSpec spec = new DataSpec();
        spec.inputDatasetSmartName = acp.inputDatasetSmartName;
        spec.sampling = new SamplingParam();
        spec.sampling.samplingMethod = SamplingParam.Method.HEAD_SEQUENTIAL;
        spec.sampling.maxRecords = maxRows;
        // The sample is requested for the analysis as a taggable object, under the caller's auth
        // context.
        Sample sample = samplesService.getOrRebuildCurrentSample_NT(authCtx,
                new TaggableObjectRef(acp.projectKey, ITaggingService.TaggableType.ANALYSIS, acp.id), spec);
        MemScriptRunner.TableWithReport ret = new MemScriptRunner.TableWithReport();
        // Records the full name of the dataset, resolved from the analysis's project.
        ret.datasetFullName = AnyLoc.resolveSmart(acp.projectKey, acp.inputDatasetSmartName).getFullName();
        for (int c = 0; c < sample.columns.size(); c++) {
            List<String> values = new ArrayList<>(sample.rows.size());
            // Rows are read column by column; a row shorter than the column list gives null for
            // its missing cells. For example, columns [a, b] and row ["1"] give a = ["1"] and b =
            // [null].
            for (String[] row : sample.rows) values.add(c < row.length ? row[c] : null);
            ret.table.columns.put(sample.columns.get(c), values);
        }
        ret.table.nbRows = sample.rows.size();
        return ret;
    }
}
