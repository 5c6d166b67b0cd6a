/*
 * Serves the public futures API: it lists background tasks, reads or aborts one by id, and reads
 * or aborts a history entry by name. Each single-item handler first resolves the caller's AuthCtx
 * in a short read transaction. It then looks up the future or history item outside any transaction
 * and opens a second read transaction only to run the matching canAccess overload. Only after that
 * check does it return or abort the item. Both canAccess overloads let admins and the owner
 * through. Anyone else needs READ_CONF on the item's project, and an item with no project is
 * refused.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FutureHistoryService;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.FutureThreadBase;
import com.daltetra.dip.scheduler.ScenarioThread;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.collect.Lists;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/publicapi/futures")
public class PublicAPIFuturesController extends PublicAPIControllerBase {

	@Autowired private MetaAuthService authService;
	@Autowired private TransactionService transactionService;
	@Autowired private FutureService futureService;
	@Autowired private IPermissionsService permissionsService;
        @Autowired private FutureHistoryService futureHistoryService;

	/**
	 * The checks run in order and stop at the first one that grants access. For example, a
	 * non-admin who does not own a future whose payload has project key P is allowed only if
	 * hasProjectPrivilege reports READ_CONF on P.
	 */
	private boolean canAccess(AuthCtx authCtx, FutureResponse<?> fr) throws DKUSecurityException {
		if (permissionsService.isAdmin(authCtx))
			return true;
		if (StringUtils.equals(fr.owner, authCtx.getAssociatedDSSUserOrIdentifier())) {
			return true;
		}
		if (fr.payload == null || StringUtils.isBlank(fr.payload.getProjectKey())) {
			return false; // data with no project is not visible to non admin
		}
		return permissionsService.hasProjectPrivilege(authCtx, fr.payload.getProjectKey(), Privileges.ProjectLevelPrivilegeType.READ_CONF);
	}

        /**
         * History variant of the live check. Here lastResponse may be null, so the owner test and
         * the project lookup both guard against it. When the response gives no project key, the
         * key is read from the item's context map instead.
         */
        private boolean canAccess(AuthCtx authCtx, FutureHistoryService.FutureHistoryItem item) throws DKUSecurityException {
		if (permissionsService.isAdmin(authCtx))
			return true;

                // The owner of the future can always access it
		if (item.lastResponse != null && StringUtils.equals(item.lastResponse.owner, authCtx.getAssociatedDSSUserOrIdentifier())) {
			return true;
		}

                // Check permission
                String projectKey = null;
                if(item.lastResponse != null && item.lastResponse.payload != null) {
                    projectKey = item.lastResponse.payload.getProjectKey();
                }
		// This fallback applies when there is no response, no payload, or a null key. A non-null
		// blank key from the payload is kept as it is.
		if(projectKey == null) {
                    // The cast throws ClassCastException if the context holds a non-String value
                    // under projectKey.
                    projectKey = (String) item.context.get("projectKey");
                }

                if(projectKey != null) {
			return permissionsService.hasProjectPrivilege(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
                }

                // No project key came from either source, so a non-admin caller who is not the
                // owner is refused.
                return false;
        }

	@AuditedCall({"msgType", "futures-list"})
	@RequestMapping(value = "/", method = RequestMethod.GET)
	public void list(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam(required=false, defaultValue="false") boolean allUsers,
			@RequestParam(required=false, defaultValue="false") boolean withScenarios,
			@RequestParam(required=false, defaultValue="true") boolean withNotScenarios) throws Exception {
		List<FutureResponse<?>> updates = Lists.newArrayList();
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getTicketOrKey(req);
                        // Listing only the caller's own futures needs a user name to look them up
                        // by. A call made with an API key and no impersonated user is rejected,
                        // unless allUsers is set. With allUsers, every thread is taken and
                        // canAccess filters each one.
                        if(!allUsers && StringUtils.isBlank(authCtx.getDSSUserForImpersonation())) {
                            throw new IllegalArgumentException("No user associated to the call, cannot list futures (the call is using an API key without impersonated user)");
                        }
			Map<String, FutureThreadBase<?>> allFutures = allUsers ? futureService.getAllThreads() : futureService.getThreads(authCtx.getDSSUserForImpersonation());
			for (Map.Entry<String, FutureThreadBase<?>> running : allFutures.entrySet()) {
				// The thread type decides which flag applies. ScenarioThread entries are kept only
				// when withScenarios is true, and all other threads only when withNotScenarios is
				// true. With the default values, scenarios are left out and other futures are
				// listed.
				if (!((running.getValue() instanceof ScenarioThread) ? withScenarios : withNotScenarios) ) {
					continue;
				}
				FutureResponse<Object> fr = futureService.getProgress(running.getKey());
				// A null progress for an id is skipped rather than failing the whole listing.
				// Futures the caller cannot access are left out silently instead of raising an
				// error.
				if (fr != null && canAccess(authCtx, fr)) {
                                    updates.add(fr);
				}
			}
			// Sorts newest first, because the arguments to Long.compare are swapped. A future with
			// startTime 200 comes before one with startTime 100.
			Collections.sort(updates, new Comparator<FutureResponse<?>>() {
				@Override
				public int compare(FutureResponse<?> r0, FutureResponse<?> r1) {
					return Long.compare(r1.startTime, r0.startTime);
				}
			});
		}
		// The JSON is written after the transaction has closed, using the list collected inside
		// it.
		writeJSON(resp, updates);
	}


	@AuditedCall({"msgType", "future-get", "futureId", "${jobId}"})
	@RequestMapping(value = "/{jobId}", method = RequestMethod.GET)
	@ResponseBody
	public FutureResponse<?> get(HttpServletRequest req, HttpServletResponse resp, @PathVariable String jobId, @RequestParam(required=false, defaultValue="false") boolean peek) throws Exception {
		AuthCtx authCtx;
		try (Transaction t = transactionService.beginRead()) {
			authCtx = authService.getTicketOrKey(req);
		}
		// The lookup runs between the two transactions. The second transaction exists only so that
		// canAccess can query permissions.
		FutureResponse<?> fr = futureService.getProgress(jobId);
		if (fr == null) {
			throw new IllegalArgumentException("No future by that id");
		}
		try (Transaction t = transactionService.beginRead()) {
			if (!canAccess(authCtx, fr)) {
				throw new DKUSecurityException("Insufficient rights to inspect future");
			}
		}
		// The access check was made on the getProgress snapshot. Without peek, the object returned
		// is the one from getUpdate instead.
		if (!peek) {
			// if we want to also get the response
			fr = futureService.getUpdate(jobId);
		}
		return fr;
	}

	@AuditedCall({"msgType", "future-abort", "futureId", "${jobId}"})
	@RequestMapping(value = "/{jobId}", method = RequestMethod.DELETE)
	public void abort(HttpServletRequest req, HttpServletResponse resp, @PathVariable String jobId) throws DKUSecurityException {
		AuthCtx authCtx;
		try (Transaction t = transactionService.beginRead()) {
			authCtx = authService.getTicketOrKey(req);
		}
		FutureResponse<?> fr = futureService.getProgress(jobId);
		if (fr == null) {
			throw new IllegalArgumentException("No future by that id");
		}
		try (Transaction t = transactionService.beginRead()) {
			if (!canAccess(authCtx, fr)) {
				throw new DKUSecurityException("Insufficient rights to abort future");
			}
		}
		// The caller's AuthCtx is passed to the abort as well, after the rights check above has
		// already passed.
		futureService.abort(jobId, authCtx);
	}

        
	@AuditedCall({"msgType", "future-history-get", "name", "${name}"})
	@RequestMapping(value = "/history/{name}", method = RequestMethod.GET)
	@ResponseBody
	public FutureHistoryService.FutureHistoryItem getFromHistory(HttpServletRequest req, @PathVariable String name) throws Exception {
		AuthCtx authCtx;
		try (Transaction t = transactionService.beginRead()) {
			authCtx = authService.getTicketOrKey(req);
		}
                FutureHistoryService.FutureHistoryItem item = futureHistoryService.getExactMatchOrNull(name);
                // An unknown name returns null here instead of raising an error, unlike
                // abortFromHistory, which rejects the same case with IllegalArgumentException.
                if(item == null) return null;
		try (Transaction t = transactionService.beginRead()) {
			if (!canAccess(authCtx, item)) {
				throw new DKUSecurityException("Access denied");
			}
		}
		return item;
	}


	@AuditedCall({"msgType", "future-history-abort", "name", "${name}"})
	@RequestMapping(value = "/history/{name}", method = RequestMethod.DELETE)
	public void abortFromHistory(HttpServletRequest req, HttpServletResponse resp, @PathVariable String name) throws DKUSecurityException {
		AuthCtx authCtx;
		try (Transaction t = transactionService.beginRead()) {
			authCtx = authService.getTicketOrKey(req);
		}
		FutureHistoryService.FutureHistoryItem item = futureHistoryService.getExactMatchOrNull(name);
		if (item == null) {
			throw new IllegalArgumentException("No future history item by that name");
		}
		try (Transaction t = transactionService.beginRead()) {
			if (!canAccess(authCtx, item)) {
				throw new DKUSecurityException("Insufficient rights to abort future");
			}
		}
		// The history entry is used only to find the job id. The abort itself goes through the
		// same FutureService call as aborting by id.
		futureService.abort(item.jobId, authCtx);
	}


    static DKULogger logger = DKULogger.getLogger("dku.api.futures");


}
