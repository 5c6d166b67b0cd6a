/*
 * Answers four MLflow model-registry calls, creating or getting a registered model or a model
 * version, under a versioned public API path without storing anything. Each handler reads the
 * project key from the headers, checks read-level project access in a short read transaction, and
 * logs a warning naming the servlet path. It then builds an MLflow protobuf response from request
 * fields plus fixed values and prints it to JSON with protobuf's JsonFormat. The handlers share no
 * state beyond the injected transaction service and the static logger.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.mlflow.api.proto.ModelRegistry;
import com.daltetra.dss.shadelib.org.mlflow_project.google.protobuf.util.JsonFormat;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * The path variable accepts one digit, a dot and one digit: "2.0" matches, but "2.10" does not.
 */
@Controller
@RequestMapping(value = "/publicapi/api/{version:\\d\\.\\d}")
public class PublicAPIMLflowRepositoryController extends PublicAPIMLflowBaseController {

    @Autowired
    private TransactionService transactionService;

    /**
     * Bound from the JSON request body; only name is read by the handler.
     */
    public static class DSSRegisteredModelCreation {
        String name;
    }

    @AuditedCall({"msgType", "create_registered_model", "projectKey", "${projectKey}"})
    @ResponseBody
    @RequestMapping(value={"/mlflow/registered-models/create", "/preview/mlflow/registered-models/create"}, method=RequestMethod.POST)
    public String createRegisteredModel(HttpServletRequest req,
                                             @RequestBody DSSRegisteredModelCreation info) throws Exception {
        // The header is read before any transaction opens, so a missing project key fails early
        // and is answered as 400 by the inherited handler.
        String projectKey = this.getProjectKeyFromHeaders(req);
        try (Transaction t = transactionService.beginRead()) {
            // Creation requires only READ_CONF, the same level as the get endpoints.
            this.checkRead(req, projectKey);
        }

        // No-op: only returns a placeholder response
        logger.warnV("Calling noop registry method %s", req.getServletPath());

        // The model name is copied into both name and description. A body without name leaves it
        // null, which protobuf builder setters reject with NullPointerException, so the inherited
        // handler answers 500.
        ModelRegistry.CreateRegisteredModel.Response resp = ModelRegistry.CreateRegisteredModel.Response.newBuilder()
            .setRegisteredModel(ModelRegistry.RegisteredModel.newBuilder().setName(info.name).setDescription(info.name))
            .build();
        // JsonFormat prints fields under their lowerCamelCase JSON names and, by default, omits
        // fields left at their default values.
        return JsonFormat.printer().print(resp);
    }

    /**
     * Field names follow the JSON keys of the request body, which is why run_id keeps its
     * underscore.
     */
    public static class DSSCreateModelVersion {
        String name;
        String source;
        String run_id;
    }

    @AuditedCall({"msgType", "create_registered_model_version", "projectKey", "${projectKey}"})
    @ResponseBody
    @RequestMapping(value={"/mlflow/model-versions/create"}, method=RequestMethod.POST)
    public String createRegisteredModelVersion(HttpServletRequest req,
                                             @RequestBody DSSCreateModelVersion info) throws Exception {
        String projectKey = this.getProjectKeyFromHeaders(req);
        try (Transaction t = transactionService.beginRead()) {
            this.checkRead(req, projectKey);
        }

        // No-op: only returns a placeholder response
        logger.warnV("Calling noop registry method %s", req.getServletPath());

        // Name, source and run id are echoed from the body; version, user, stage and the other
        // strings are fixed. Both timestamps are epoch milliseconds taken by separate calls while
        // building, so they can differ by a millisecond.
        ModelRegistry.CreateModelVersion.Response resp = ModelRegistry.CreateModelVersion.Response.newBuilder()
            .setModelVersion(ModelRegistry.ModelVersion.newBuilder()
                .setName(info.name)
                .setVersion("42")
                .setCreationTimestamp(System.currentTimeMillis())
                .setLastUpdatedTimestamp(System.currentTimeMillis())
                .setUserId("dummy")
                .setCurrentStage("dummy")
                .setDescription("dummy")
                .setSource(info.source)
                .setRunId(info.run_id)
                .setStatus(ModelRegistry.ModelVersionStatus.READY)
                .setStatusMessage("dummy")
                .addAllTags(new ArrayList<>())
                .setRunLink("dummy")
            )
            .build();
        return JsonFormat.printer().print(resp);
    }

    @AuditedCall({"msgType", "get_registered_model", "projectKey", "${projectKey}"})
    @ResponseBody
    @RequestMapping(value={"/mlflow/registered-models/get"}, method=RequestMethod.GET)
    public String getRegisteredModel(HttpServletRequest req,
                                      @RequestParam String name) throws Exception {
        String projectKey = this.getProjectKeyFromHeaders(req);
        try (Transaction t = transactionService.beginRead()) {
            this.checkRead(req, projectKey);
        }

        // No-op: only returns a placeholder response
        logger.warnV("Calling noop registry method %s", req.getServletPath());

        ModelRegistry.GetRegisteredModel.Response resp = ModelRegistry.GetRegisteredModel.Response.newBuilder()
            .setRegisteredModel(ModelRegistry.RegisteredModel.newBuilder().setName(name).setDescription(name))
            .build();
        return JsonFormat.printer().print(resp);
    }

    @AuditedCall({"msgType", "get_registered_model_version", "projectKey", "${projectKey}"})
    @ResponseBody
    @RequestMapping(value={"/mlflow/model-versions/get"}, method=RequestMethod.GET)
    public String getRegisteredModelVersion(HttpServletRequest req,
                                      @RequestParam String name,
                                      @RequestParam String version) throws Exception {
        String projectKey = this.getProjectKeyFromHeaders(req);
        try (Transaction t = transactionService.beginRead()) {
            this.checkRead(req, projectKey);
        }

        // No-op: only returns a placeholder response
        logger.warnV("Calling noop registry method %s", req.getServletPath());

        // Name and version come from the query, so the reply's version always equals the requested
        // one; source, run id and the other strings are fixed.
        ModelRegistry.GetModelVersion.Response resp = ModelRegistry.GetModelVersion.Response.newBuilder()
            .setModelVersion(ModelRegistry.ModelVersion.newBuilder()
                .setName(name)
                .setVersion(version)
                .setCreationTimestamp(System.currentTimeMillis())
                .setLastUpdatedTimestamp(System.currentTimeMillis())
                .setUserId("dummy")
                .setCurrentStage("dummy")
                .setDescription("dummy")
                .setSource("dummy")
                .setRunId("dummy")
                .setStatus(ModelRegistry.ModelVersionStatus.READY)
                .setStatusMessage("dummy")
                .addAllTags(new ArrayList<>())
                .setRunLink("dummy")
            )
            .build();
        return JsonFormat.printer().print(resp);
    }

    /**
     * This static field hides the inherited logger inside this class, so the warnings above go to
     * this named logger while the inherited error handler keeps logging through its own.
     */
    public static DKULogger logger = DKULogger.getLogger("dip.publicapi.mlflow.repository");
}
