/*
 * Serves public API endpoints for container execution: one lists the container names a caller may
 * use, filtered by container type and workload type, and the rest are admin actions that push base
 * images, build the CDE plugins image, apply Kubernetes policies, and install or remove Jupyter
 * support. Every handler resolves the caller's auth context from the request inside a read
 * transaction, checks admin rights there for the admin actions, and does its real work only after
 * that transaction closes. Four actions hand their work to the future service and write its
 * FutureResponse as JSON, while policy application writes its result directly.
 */
package com.daltetra.dip.server.api.admin;

import com.daltetra.dip.code.CodeEnvLanguages;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.containers.exec.BaseImageBuilder;
import com.daltetra.dip.containers.exec.BaseImagesPusher;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.ContainerExecUtils;
import com.daltetra.dip.containers.exec.KubernetesNamespacesService;
import com.daltetra.dip.containers.exec.WorkloadType;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.SmartLogTail;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class PublicAPIContainersController extends PublicAPIControllerBase {

    @Autowired
    private MetaAuthService authService;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private FutureService futureService;

    @Autowired
    private KubernetesNamespacesService k8sNamespacesService;

    @AuditedCall({"msgType", "containers-list"})
    @RequestMapping(value = "/publicapi/container-exec/list-names", method = RequestMethod.GET)
    public void listContainersNames(HttpServletRequest req, HttpServletResponse resp, @RequestParam(required = false) String type,
            @RequestParam(required = false) WorkloadType workloadType) throws Exception {
        AuthCtx authCtx;

        // The read transaction spans only credential resolution; there is no admin check here, so
        // what a caller gets depends on the auth context passed to getAllowedContainerNames.
        try (Transaction t = transactionService.beginRead()){
            authCtx = authService.getTicketOrKey(req);
        }
        List<ContainerExecRuntimeConfig.Container> filteredTypes;
        // A blank or missing type selects every container type; otherwise valueOf needs the exact,
        // case-sensitive enum constant name and throws IllegalArgumentException for anything else.
        if (StringUtils.isBlank(type)){
            filteredTypes = Arrays.asList(ContainerExecRuntimeConfig.Container.values());
        } else {
            filteredTypes = Collections.singletonList(ContainerExecRuntimeConfig.Container.valueOf(type));
        }
        // workloadType stays null when the parameter is absent and is passed through unchanged.
        writeJSON(resp, ContainerExecUtils.getAllowedContainerNames(authCtx, filteredTypes, workloadType));
    }

    @AuditedCall({"msgType", "push-base-images"})
    @RequestMapping(value = "/publicapi/admin/container-exec/actions/push-base-images", method = RequestMethod.POST)
    public void pushBaseImages(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AuthCtx authCtx;
        // checkAdmin runs before any future is created, so a rejected caller's exception ends the
        // request without starting a push.
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }
        // The TypeToken carries the full generic result type, which erasure would otherwise drop
        // when the response is serialized.
        FutureResponse<?> fr = futureService.runFuture(new SimpleFutureThread<BaseImagesPusher.ImagePushResult>(authCtx) {
            // The builder is a field of the anonymous thread so compute can pass it to
            // tagAndPushAll while getLog returns what it holds through get().
            final DKUtils.SmartLogTailBuilder logTailBuilder = new DKUtils.SmartLogTailBuilder();

            @Override
            protected BaseImagesPusher.ImagePushResult compute() throws Exception {
                BaseImagesPusher bip = new BaseImagesPusher();
                // The pusher is created with new, so Spring has not injected its dependencies;
                // autowire fills them in before tagAndPushAll uses them.
                SpringUtils.getInstance().autowire(bip);
                return bip.tagAndPushAll(logTailBuilder);
            }

            @Override
            public FuturePayload getPayload() {
                // The identifier and label describe this job to the future service.
                return FuturePayload.newSimple("push_container_exec_base_images", "Push container-exec base images");
            }

            @Override
            public SmartLogTail getLog() {
                return logTailBuilder.get();
            }
        }, 0, new TypeToken<FutureResponse<BaseImagesPusher.ImagePushResult>>(){});
        writeJSON(resp, fr);
    }

    @RequestMapping(value = "/publicapi/admin/container-exec/actions/build-cde-plugins-image", method = RequestMethod.POST)
    @AuditedCall({"msgType", "build-cde-plugins-image"})
    public void buildCDEPluginsImage(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()){
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }
        // Builds the CDE plugins image with default build options; getBuildFuture binds the
        // caller's auth context, and the future's result is typed as InfoMessages.
        BaseImageBuilder builder = new BaseImageBuilder(
                ContainerExecUtils.BaseImageType.CDE_PLUGINS,
                new BaseImageBuilder.BaseImageBuildOptions(),
                true
        );
        writeJSON(resp,
                futureService.runFuture(builder.getBuildFuture(authCtx), 0, new TypeToken<FutureResponse<InfoMessage.InfoMessages>>(){}));
    }

    @AuditedCall({"msgType", "admin-apply-kubernetes-policies"})
    @RequestMapping("/publicapi/admin/container-exec/actions/apply-kubernetes-policies")
    public void applyKubernetesPolicies(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }
        // Runs in the request thread after the transaction has closed and writes the policy result
        // itself instead of a future response.
        writeJSON(resp, k8sNamespacesService.applyAllPolicies(authCtx));
    }

    @RequestMapping(value = "/publicapi/admin/container-exec/actions/install-jupyter-support", method = RequestMethod.POST)
    @AuditedCall({"msgType", "install-jupyter-support"})
    public void installJupyterKernels(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()){
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }
        // installJupyterSupport builds the future from the auth context, and runFuture's
        // FutureResponse, typed for EnvUpdateResult, is what the client receives.
        writeJSON(resp,
                futureService.runFuture(CodeEnvLanguages.installJupyterSupport(authCtx), 0, new TypeToken<FutureResponse<CodeEnvModel.EnvUpdateResult>>(){}));
    }

    @RequestMapping(value = "/publicapi/admin/container-exec/actions/remove-jupyter-support", method = RequestMethod.POST)
    @AuditedCall({"msgType", "remove-jupyter-support"})
    public void removeJupyterKernels(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()){
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }
        // Mirrors installation: same admin gate, same EnvUpdateResult response type, with
        // removeJupyterSupport supplying the future.
        writeJSON(resp,
                futureService.runFuture(CodeEnvLanguages.removeJupyterSupport(authCtx), 0, new TypeToken<FutureResponse<CodeEnvModel.EnvUpdateResult>>(){}));
    }
}
