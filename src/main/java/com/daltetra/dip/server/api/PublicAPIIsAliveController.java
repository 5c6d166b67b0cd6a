/*
 * Exposes liveness endpoints for the whole instance and for single projects, backed by
 * AliveService. The GET endpoints resolve no caller and return the status as JSON. They switch the
 * HTTP code to 503 when the status reports not alive. The PUT endpoints change the flag: each
 * first resolves the caller inside a short read transaction and requires instance admin rights,
 * and calls AliveService only after that transaction has closed.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.services.AliveService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/publicapi/admin")
public class PublicAPIIsAliveController extends PublicAPIControllerBase {
	
	@Autowired private AliveService aliveService;
	@Autowired private MetaAuthService authService;
	@Autowired private IPermissionsService permissionsService;
	@Autowired private TransactionService transactionService;
			
	@RequestMapping(value = "/isAlive", method = RequestMethod.GET)
	@ResponseBody
    public void isAlive(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		// The JSON body is the same in both branches; only the HTTP code differs, so a probe can
		// use either the status code or the body.
		AliveService.AlivenessStatus status = aliveService.isAlive();
		if (status.alive) {
			writeJSON(resp, status);
		} else {
			resp.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
			writeJSON(resp, status);
		}
	}
	
	@RequestMapping(value = "/set-not-alive", method = RequestMethod.PUT)
	public void setNotAlive(HttpServletRequest req, HttpServletResponse resp) throws Exception {
	    // The read transaction wraps only authentication and the admin check. If checkAdmin
	    // throws, setNotAlive is never reached.
	    try (Transaction t =  transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }
		aliveService.setNotAlive();
	}
	
	@RequestMapping(value = "/set-alive", method = RequestMethod.PUT)
	public void setAlive(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		 // Same guard as set-not-alive: admin check inside a read transaction, then the state
		 // change outside it.
		 try (Transaction t =  transactionService.beginRead()) {
	            AuthCtx authCtx = authService.getTicketOrKey(req);
	            permissionsService.checkAdmin(authCtx);
	        }
		aliveService.setAlive();
	}

	@RequestMapping(value = "/projects/{projectKey}/isAlive", method = RequestMethod.GET)
	@ResponseBody
    public void isProjectAlive(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
		// Per-project version of isAlive, keyed by the path's project key, with the same 503
		// handling.
		AliveService.AlivenessStatus status = aliveService.isProjectAlive(projectKey);
		if (status.alive) {
			writeJSON(resp, status);
		} else {
			resp.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
			writeJSON(resp, status);
		}
	}
	
	@RequestMapping(value = "/projects/{projectKey}/set-not-alive", method = RequestMethod.PUT)
	public void setProjectNotAlive(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
	    // Admin rights are required even for a single project; no project-level privilege is
	    // consulted.
	    try (Transaction t =  transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }
		aliveService.setProjectNotAlive(projectKey);
	}
	
	@RequestMapping(value = "/projects/{projectKey}/set-alive", method = RequestMethod.PUT)
	public void setProjectAlive(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
	    try (Transaction t =  transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }
		// Called only once the admin check has passed and the transaction is closed.
		aliveService.setProjectAlive(projectKey);
	}
}
