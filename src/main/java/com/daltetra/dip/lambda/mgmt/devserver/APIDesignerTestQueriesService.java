package com.daltetra.dip.lambda.mgmt.devserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.common.rpc.InternalAPIClient;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.model.studioconfig.ApiEndpointQuery;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

/**
 * Test queries of the API designer: made from the rows of a dataset, and played on the dev API server.
 */
@Service
public class APIDesignerTestQueriesService {
    static DKULogger logger = DKULogger.getLogger("dku.lambda.devserver.testqueries");

    @Autowired private LambdaDevServerService devServerService;

    /** The call of the public API a test query makes: its last path element is the name in lower case, dashes for underscores. */
    public enum LambdaTestType {
        PREDICT,
        PREDICT_EFFECT,
        FORECAST,
        LOOKUP,
        RUN,
        QUERY;

        public String getCallName() {
            return name().toLowerCase().replace('_', '-');
        }
    }

    /** The answer of the dev server to one query, whatever its status. */
    public static class TestQueryResult {
        public String name;
        public int status;
        public boolean ok;
        public JsonElement response;
        public String rawResponse;
        public long durationMs;
    }

    public static class TestQueriesResults {
        public List<TestQueryResult> responses = new ArrayList<>();
    }

    /**
     * Plays the queries, in order, on the caller's dev server of the project (started if needed), as the
     * service's query key when it has one.
     */
    public TestQueriesResults playTestQueries_NT(String serviceId, String endpointId, List<ApiEndpointQuery> queries, LambdaTestType type,
                                                 String apiKey, AuthCtx user, String projectKey) throws Exception {
        LambdaDevServerKernel kernel = devServerService.getOrCreateKernel(user, projectKey);
        TestQueriesResults ret = new TestQueriesResults();
        try (LambdaDevServerKernel.KernelHandle handle = kernel.startUsing()) {
            LambdaDevServerKernel.LambdaDevServerClient client = kernel.getAPIClient(apiKey);
            for (ApiEndpointQuery query : queries) {
                TestQueryResult r = new TestQueryResult();
                r.name = query.name;
                long start = System.currentTimeMillis();
                InternalAPIClient.ResponseStringWithHeaders resp = client.runTestQuery(serviceId, endpointId, type.getCallName(), query.q);
                r.durationMs = System.currentTimeMillis() - start;
                r.status = resp.statusCode;
                r.ok = resp.statusCode / 100 == 2;
                r.rawResponse = resp.body;
                try {
                    r.response = JSON.parse(resp.body, JsonElement.class);
                } catch (JsonParseException e) {
                    logger.info("Test query " + query.name + " answered no JSON");
                }
                ret.responses.add(r);
            }
        }
        return ret;
    }

    /**
     * Queries made from up to batchSize rows of the dataset, read from its start ({@code HEAD_SEQUENTIAL}) or picked
     * at random among its first rows ({@code RANDOM}); each is named {@code <queriesName> <n>} and holds the row's
     * values as {@code features}, without the model's target when a prediction model is given, and without empty
     * values unless shouldIncludeNulls.
     */
    public List<ApiEndpointQuery> getSampleQueriesFromDataset(SerializedDataset sd, AuthCtx user, int batchSize, String method, SavedModel savedModel,
                                                              String queriesName, boolean shouldIncludeNulls) throws Exception {
        String target = savedModel != null && savedModel.miniTask instanceof PredictionMLTask ? ((PredictionMLTask) savedModel.miniTask).targetVariable : null;
        List<String> columns;
        List<String[]> rows = new ArrayList<>();
        int toRead = "RANDOM".equals(method) ? Math.max(batchSize, 1) * 10 : batchSize;
        try (DatasetHandler dh = DatasetHandlerFactory.build(user, Dataset.fromSerialized(sd)); DatasetHandler.RowReader reader = dh.read(null)) {
            columns = reader.columns();
            for (String[] row = reader.next(); row != null && rows.size() < toRead; row = reader.next()) rows.add(row);
        }
        if ("RANDOM".equals(method)) {
            Random random = new Random(0);
            while (rows.size() > batchSize) rows.remove(random.nextInt(rows.size()));
        }
        List<ApiEndpointQuery> ret = new ArrayList<>();
        for (String[] row : rows) {
            JsonObject features = new JsonObject();
            for (int i = 0; i < columns.size(); i++) {
                String c = columns.get(i);
                if (c.equals(target)) continue;
                if (row[i] == null || row[i].isEmpty()) {
                    if (shouldIncludeNulls) features.add(c, null);
                } else {
                    features.addProperty(c, row[i]);
                }
            }
            ApiEndpointQuery q = new ApiEndpointQuery();
            q.name = queriesName + " " + (ret.size() + 1);
            q.q.add("features", features);
            ret.add(q);
        }
        return ret;
    }
}
