package com.daltetra.dip.scoring.exports;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.lang.StringUtils;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.connections.DatabricksModelDeploymentConnection;
import com.daltetra.dip.externalml.mlflow.DatabricksUtilsKernelProtocol.RequestModelRegistrationResponse;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureThread;
import com.daltetra.dip.security.AuthCtx;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Registers a model in the MLflow model registry of a Databricks workspace: its MLflow export is logged as the
 * artifacts of a new run of the experiment (uploaded through DBFS), then made a version of the registered model.
 */
public class ExportAndRegisterMLflowModelInFutureThread extends FutureThread<RequestModelRegistrationResponse> {
    private final FullModelId fmi;
    private final DatabricksModelDeploymentConnection connection;
    private final boolean useUnityCatalog;
    private final String modelName;
    private final String experimentName;
    private final List<String> tags;
    private final HttpClient client = HttpClient.newHttpClient();
    private RequestModelRegistrationResponse result;

    public ExportAndRegisterMLflowModelInFutureThread(AuthCtx authCtx, FullModelId fmi, DatabricksModelDeploymentConnection connection,
                                                      boolean useUnityCatalog, String modelName, String experimentName, List<String> tags) {
        super(authCtx);
        this.fmi = fmi;
        this.connection = connection;
        this.useUnityCatalog = useUnityCatalog;
        this.modelName = modelName;
        this.experimentName = experimentName;
        this.tags = tags;
    }

    @Override
    public FuturePayload getPayload() {
        return FuturePayload.newSimple("export-to-databricks-registry", "Register " + fmi + " as " + modelName);
    }

    @Override
    public void execute() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        new MLflowScoring(fmi, false).writeTo(zip);
        RequestModelRegistrationResponse ret = new RequestModelRegistrationResponse();
        ret.modelName = modelName;
        JsonObject exp = call("GET", "mlflow/experiments/get-by-name?experiment_name=" + URLEncoder.encode(experimentName, StandardCharsets.UTF_8), null, true);
        if (exp.has("experiment")) {
            ret.experimentId = exp.getAsJsonObject("experiment").get("experiment_id").getAsString();
        } else {
            JsonObject b = new JsonObject();
            b.addProperty("name", experimentName);
            ret.experimentId = call("POST", "mlflow/experiments/create", b, false).get("experiment_id").getAsString();
        }
        JsonObject b = new JsonObject();
        b.addProperty("experiment_id", ret.experimentId);
        b.addProperty("start_time", System.currentTimeMillis());
        JsonObject info = call("POST", "mlflow/runs/create", b, false).getAsJsonObject("run").getAsJsonObject("info");
        ret.runId = info.get("run_id").getAsString();
        ret.artifactPath = info.get("artifact_uri").getAsString() + "/model";
        try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()))) {
            ZipEntry e;
            while ((e = zis.getNextEntry()) != null) {
                JsonObject put = new JsonObject();
                put.addProperty("path", StringUtils.removeStart(ret.artifactPath, "dbfs:") + "/" + e.getName());
                put.addProperty("contents", Base64.getEncoder().encodeToString(zis.readAllBytes()));
                put.addProperty("overwrite", true);
                call("POST", "dbfs/put", put, false);
            }
        }
        JsonObject rm = new JsonObject();
        rm.addProperty("name", modelName);
        call("POST", useUnityCatalog ? "mlflow/unity-catalog/registered-models/create" : "mlflow/registered-models/create", rm, true);
        JsonObject mv = new JsonObject();
        mv.addProperty("name", modelName);
        mv.addProperty("source", ret.artifactPath);
        mv.addProperty("run_id", ret.runId);
        mv.addProperty("description", "Model " + fmi + (tags.isEmpty() ? "" : " " + tags));
        JsonObject created = call("POST", useUnityCatalog ? "mlflow/unity-catalog/model-versions/create" : "mlflow/model-versions/create", mv, false);
        ret.version = created.getAsJsonObject("model_version").get("version").getAsString();
        result = ret;
    }

    /** Calls the workspace's REST API; an error answer fails unless {@code tolerateError} (then its JSON is answered). */
    private JsonObject call(String method, String path, JsonObject body, boolean tolerateError) throws Exception {
        HttpRequest req = HttpRequest.newBuilder(URI.create(StringUtils.removeEnd(connection.params.host, "/") + "/api/2.0/" + path))
                .header("Authorization", "Bearer " + StringUtils.defaultString(connection.params.personalAccessToken))
                .header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body.toString())).build();
        HttpResponse<String> resp = client.send(req, HttpResponse.BodyHandlers.ofString());
        if (resp.statusCode() / 100 != 2 && !tolerateError) {
            throw new IllegalStateException("Databricks answered " + resp.statusCode() + " to " + path + ": " + StringUtils.left(resp.body(), 500));
        }
        return resp.body().isBlank() ? new JsonObject() : JsonParser.parseString(resp.body()).getAsJsonObject();
    }

    @Override
    public RequestModelRegistrationResponse getResult() {
        return result;
    }
}
