/*
 * Builds the OpenAPI documentation of API service endpoints. generateEndpointOpenAPIDoc either
 * keeps a manual doc or serializes the path item that generatePathItem derives from the endpoint's
 * type; prediction endpoints add the input features of their saved model.
 * updateServiceEndpointsAutomatedOpenAPIDoc reruns that for every non-manual doc.
 * generateServiceOpenAPIDocContent parses the stored docs back and merges their paths into one
 * document for a given service id and version.
 */
package com.daltetra.dip.server.openapi;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.model.serverconfig.PredictionFeaturesLeftJoinMapping;
import com.daltetra.lambda.model.studioconfig.DSSDatasetsLookupEndpointConfig;
import com.daltetra.lambda.model.studioconfig.DSSLambdaEndpointConfig;
import com.daltetra.lambda.model.studioconfig.DSSPredictionEndpointConfig;
import com.daltetra.lambda.model.studioconfig.DSSPredictionFeaturesLeftJoinMapping;
import com.daltetra.lambda.model.studioconfig.DSSSQLQueryEndpointConfig;
import com.daltetra.lambda.model.studioconfig.LambdaService;
import com.daltetra.lambda.model.studioconfig.OpenAPIDoc;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * OpenAPI descriptions of API service endpoints. An endpoint's doc is the JSON of its path item
 * ({@code POST /public/api/v1/<service>/<endpoint>/<verb>}, the service's id left as
 * {@code {serviceId}}); a package's swagger.json gathers the enabled ones into one OpenAPI 3 document.
 */
@Service
public class OpenAPIService {
    private static final DKULogger logger = DKULogger.getLogger("dku.lambda.openapi");

    @Autowired private ProjectsService projectsService;
    @Autowired private SavedModelsDAO savedModelsDAO;

    /** The verb of the endpoint's query route, as the API node serves it. */
    public static String verbOf(DSSLambdaEndpointConfig ep) {
        // Functions in both languages map to run, lookups to lookup and SQL queries to query.
        // Every other type, prediction included, falls to predict. The verb ends both the route
        // and the operationId.
        switch (ep.type) {
        case PY_FUNCTION:
        case R_FUNCTION: return "run";
        case DATASETS_LOOKUP: return "lookup";
        case SQL_QUERY: return "query";
        default: return "predict";
        }
    }

    /**
     * The saved model a prediction endpoint scores with, for the caller who may read its project; null for
     * other endpoints, or when the endpoint names no model or one that does not exist. Needs a transaction.
     */
    public SavedModel getSavedModelFromEndpointForOpenAPIDocGenerationOrNull_Check(HttpServletRequest req, String projectKey,
                                                                                  DSSLambdaEndpointConfig ep) throws DKUSecurityException {
        // The blank-ref test comes first, so nothing is resolved or permission-checked for an
        // endpoint without a model.
        if (!(ep instanceof DSSPredictionEndpointConfig pe) || StringUtils.isBlank(pe.modelRef)) return null;
        AnyLoc loc = AnyLoc.resolveSmart(projectKey, pe.modelRef);
        // Checked on the project of the resolved location, which may differ from the service's
        // project, and before the model is read. A caller without read access gets the security
        // exception rather than the model.
        projectsService.checkPerm(req, loc.getProjectKey(), ProjectLevelPrivilegeType.READ_CONF);
        return savedModelsDAO.getOrNullUnsafe(loc);
    }

    /** Gives an endpoint that has no doc its generated one, enabled. */
    public void addDefaultOpenAPIDocToEndpoint(DSSLambdaEndpointConfig ep, SavedModel sm) throws IOException {
        // Leaves an existing doc alone, manual or not. Regenerating existing docs is the job of
        // updateServiceEndpointsAutomatedOpenAPIDoc.
        if (ep.openAPI == null) ep.openAPI = generateEndpointOpenAPIDoc(ep, sm, true, false);
    }

    /**
     * The doc of the endpoint: generated from its type (and the features of its model), or, when manual, the
     * doc the endpoint already has (a generated one if it has none), to be edited by hand.
     */
    public OpenAPIDoc generateEndpointOpenAPIDoc(DSSLambdaEndpointConfig ep, SavedModel sm, boolean enabled, boolean isManual) throws IOException {
        OpenAPIDoc doc = new OpenAPIDoc();
        doc.endpointId = ep.id;
        doc.enabled = enabled;
        doc.isManual = isManual;
        // A blank existing doc counts as none here. The result is always a new object, and
        // ep.openAPI is not modified by this method.
        if (isManual && ep.openAPI != null && StringUtils.isNotBlank(ep.openAPI.doc)) {
            doc.doc = ep.openAPI.doc;
        } else {
            doc.doc = JSON.json(generatePathItem(ep, sm));
        }
        return doc;
    }

    /** Regenerates the docs that are not manual, so that they follow the endpoints as saved. Needs a transaction. */
    public void updateServiceEndpointsAutomatedOpenAPIDoc(HttpServletRequest req, String projectKey, LambdaService service) throws Exception {
        for (DSSLambdaEndpointConfig ep : service.endpoints) {
            // Endpoints without a doc are skipped rather than given one. Each regenerated doc
            // keeps the enabled flag of the doc it replaces.
            if (ep.openAPI == null || ep.openAPI.isManual) continue;
            // Checks read permission for each prediction endpoint. A single model the caller
            // cannot read aborts with DKUSecurityException, and endpoints processed before it keep
            // their regenerated docs in memory.
            SavedModel sm = getSavedModelFromEndpointForOpenAPIDocGenerationOrNull_Check(req, projectKey, ep);
            ep.openAPI = generateEndpointOpenAPIDoc(ep, sm, ep.openAPI.enabled, false);
        }
    }

    /** The swagger.json of a package: an OpenAPI 3 document with the path of each doc, for that service and version. */
    public String generateServiceOpenAPIDocContent(String serviceId, String version, String description, List<OpenAPIDoc> docs) {
        JsonObject root = new JsonObject();
        root.addProperty("openapi", "3.0.3");
        JsonObject info = new JsonObject();
        info.addProperty("title", serviceId);
        info.addProperty("version", version);
        if (description != null) info.addProperty("description", description);
        root.add("info", info);
        JsonObject paths = new JsonObject();
        for (OpenAPIDoc d : docs) {
            // The caller chooses which docs to pass. enabled is not checked here; only docs with
            // blank text are skipped.
            if (StringUtils.isBlank(d.doc)) continue;
            // Each doc must parse to a JSON object. Invalid text, such as a broken manual edit,
            // makes parsing throw and fails the whole document.
            JsonObject item = JsonParser.parseString(d.doc).getAsJsonObject();
            for (String path : item.keySet()) {
                // Example: serviceId churn turns /public/api/v1/{serviceId}/score/predict into
                // /public/api/v1/churn/score/predict. When two docs share a path, JsonObject.add
                // replaces the member, so the later doc wins.
                paths.add(path.replace("{serviceId}", serviceId), item.get(path));
            }
        }
        root.add("paths", paths);
        return JSON.pretty(root);
    }

    private JsonObject generatePathItem(DSSLambdaEndpointConfig ep, SavedModel sm) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("type", "object");
        JsonObject props = new JsonObject();
        // Prediction bodies nest the properties under features and lookup bodies under data. SQL
        // and function endpoints leave inner null and use the flat schema.
        String inner = null;
        if (ep instanceof DSSPredictionEndpointConfig) {
            inner = "features";
            if (sm != null) addModelFeatures(sm, props);
        } else if (ep instanceof DSSDatasetsLookupEndpointConfig le) {
            inner = "data";
            for (DSSPredictionFeaturesLeftJoinMapping m : le.lookups) {
                // Every lookup key is typed string under its query name. A key name used by
                // several lookups is written only once.
                for (PredictionFeaturesLeftJoinMapping.LookupKey k : m.on) props.add(k.queryName, schemaOf("string"));
            }
        } else if (ep instanceof DSSSQLQueryEndpointConfig se) {
            for (DSSSQLQueryEndpointConfig.DSSSQLQueryEndpointQuery q : se.queries) {
                // SQL parameters get an empty schema, which accepts any type. Parameters repeated
                // across queries collapse into one property.
                for (String p : q.inputParameters) props.add(p, new JsonObject());
            }
        }
        JsonObject schema = new JsonObject();
        schema.addProperty("type", "object");
        schema.add("properties", props);
        // Example: a prediction endpoint's body is an object whose properties hold features,
        // itself an object schema with the feature properties. A SQL endpoint's body is that inner
        // schema directly.
        if (inner != null) {
            JsonObject wrap = new JsonObject();
            wrap.add(inner, schema);
            body.add("properties", wrap);
        } else {
            body = schema;
        }

        JsonObject op = new JsonObject();
        // Falls back to type and id when the description is blank, e.g. SQL_QUERY endpoint q1. The
        // operationId becomes q1_query.
        op.addProperty("summary", StringUtils.defaultIfBlank(ep.description, ep.type + " endpoint " + ep.id));
        op.addProperty("operationId", ep.id + "_" + verbOf(ep));
        JsonArray tags = new JsonArray();
        // ep.tags must be non-null. Each tag becomes a JSON string.
        ep.tags.forEach(tags::add);
        op.add("tags", tags);
        JsonObject content = new JsonObject();
        JsonObject media = new JsonObject();
        media.add("schema", body);
        content.add("application/json", media);
        JsonObject requestBody = new JsonObject();
        requestBody.addProperty("required", true);
        requestBody.add("content", content);
        op.add("requestBody", requestBody);
        JsonObject ok = new JsonObject();
        ok.addProperty("description", "The result of the query");
        JsonObject responses = new JsonObject();
        responses.add("200", ok);
        op.add("responses", responses);

        JsonObject post = new JsonObject();
        post.add("post", op);
        JsonObject item = new JsonObject();
        // The service id stays as the {serviceId} placeholder, so the stored doc does not depend
        // on the service's id. generateServiceOpenAPIDocContent substitutes it later.
        item.add("/public/api/v1/{serviceId}/" + ep.id + "/" + verbOf(ep), post);
        return item;
    }

    /** The input features of the model's active version, by name, numeric or text. */
    private void addModelFeatures(SavedModel sm, JsonObject props) throws IOException {
        if (sm.activeVersion == null) return;
        FullModelId fmi = FullModelId.forSavedModelVersion(sm.projectKey, sm.id, sm.activeVersion);
        try {
            // Lists only INPUT-role features. NUMERIC ones become number and every other type
            // becomes string.
            fmi.getHeadMLTask().getPreprocessingParams().per_feature.forEach((name, f) -> {
                if (f.role == FeaturePreprocessingParams.Role.INPUT) {
                    props.add(name, schemaOf(f.type == FeaturePreprocessingParams.Type.NUMERIC ? "number" : "string"));
                }
            });
        } catch (RuntimeException e) {
            // A RuntimeException while reading the ML task only logs a warning. The doc is still
            // produced with whatever features were added before the failure.
            logger.warn("Cannot read the features of " + sm.getFullId() + " for its OpenAPI doc", e);
        }
    }

    private static JsonObject schemaOf(String type) {
        JsonObject o = new JsonObject();
        o.addProperty("type", type);
        return o;
    }
}
