/*
 * Serves GET, POST and DELETE on /api/lambda-devserver to read the state of, start and stop a dev
 * server kernel through LambdaDevServerService, always passing the calling user and the project
 * key. Each handler resolves the caller inside a short read transaction that is closed before the
 * service is called, so kernel operations never run inside a transaction opened here. GET and POST
 * both answer with the current state built by writeServerState, while DELETE answers with an empty
 * JSON object.
 */
package com.daltetra.dip.server.lambda;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.lambda.mgmt.devserver.LambdaDevServerKernel;
import com.daltetra.dip.lambda.mgmt.devserver.LambdaDevServerService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class LambdaDevServerController extends DIPInternalControllerBase {
    @Autowired
    private UIAuthService authService;

    @Autowired
    private LambdaDevServerService lambdaDevServerService;

    @Autowired
    private TransactionService transactionService;

    @AuditNotNeeded
    @RequestMapping(value = "/api/lambda-devserver", method = RequestMethod.GET)
    public void getDevServerStatus(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey) throws Exception {
        // The user is resolved inside a read transaction that closes at the end of the block; the
        // variable is declared outside so it remains usable afterwards.
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }
        writeServerState(resp, projectKey, user);
    }

    @AuditNotNeeded
    @RequestMapping(value = "/api/lambda-devserver", method = RequestMethod.POST)
    public void startDevServer(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey) throws Exception {
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }
        // The state is read again after this call, so the response reflects what the service
        // reports once the kernel request returns, not a value returned by the request itself.
        lambdaDevServerService.getOrCreateKernel(user, projectKey);
        writeServerState(resp, projectKey, user);
    }

    @AuditNotNeeded
    @RequestMapping(value = "/api/lambda-devserver", method = RequestMethod.DELETE)
    public void stopDevServer(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey) throws Exception {
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }
        // No state is read back after removal; on success the client receives an empty JSON
        // object.
        lambdaDevServerService.removeKernel(user, projectKey);
        writeEmptyJSONObj(resp);
    }

    /**
     * Shared by GET and POST. Reads the state once and builds, for example,
     * {"status":"RUNNING","port":12345}; for any other status only the status name is sent.
     */
    private void writeServerState(HttpServletResponse resp, @RequestParam String projectKey, AuthCtx user) throws DKUSecurityException, IOException {
        var serverState = lambdaDevServerService.getState(user, projectKey);
        JSONObject res = new JSONObject().put("status", serverState.status.name());
        if (serverState.status.equals(LambdaDevServerKernel.KernelState.RUNNING)) {
            res.put("port", serverState.port);
        }
        writeJSONString(resp, res.toString());
    }
}
