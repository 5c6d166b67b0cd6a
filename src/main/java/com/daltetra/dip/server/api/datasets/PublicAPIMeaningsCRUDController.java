/*
 * Exposes user-defined meanings over the public API: list, fetch by id, create and update. Reads
 * open a read transaction and only resolve the caller from the request's ticket or key. Writes
 * open a write transaction tied to the request, require its user to be an admin and commit with a
 * message. The meanings cache is invalidated only after the write transaction has closed.
 */
package com.daltetra.dip.server.api.datasets;

import com.daltetra.common.server.DKUControllerBase;
import com.daltetra.dip.meanings.MeaningsService;
import com.daltetra.dip.meanings.model.UserDefinedMeaning;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping("/publicapi/meanings")
public class PublicAPIMeaningsCRUDController extends PublicAPIControllerBase {

	@Autowired private IPermissionsService permissionsService;
	@Autowired private MetaAuthService authService;
	@Autowired private MeaningsService meaningsService;
    @Autowired protected TransactionService transactionService;
    @Autowired private AuditTrailService auditTrailService;

	
	/**
	 * The caller is resolved from the ticket or key, but no privilege is checked on it. The list
	 * is written while the read transaction is still open.
	 */
	@AuditedCall({"msgType", "meanings-list"})
    @RequestMapping(value="/", method=RequestMethod.GET)
    public void list(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        try(Transaction t = transactionService.beginRead()) {
        	authService.getTicketOrKey(req);
        	List<UserDefinedMeaning> meanings = meaningsService.listUserDefinedUnsafe();
        	writeJSON(resp, meanings);
        }
    }
    
    /**
     * Creates a meaning from the request body; only admins may do so. Cache invalidation, the
     * audit event and the reply all come after the try block, so none of them happen if the admin
     * check, the create or the commit throws.
     */
    @AuditInline
    @RequestMapping(value="/", method=RequestMethod.POST)
    public void add(HttpServletRequest req, HttpServletResponse resp) throws Exception {
    	UserDefinedMeaning udm = getRequestBodyAs(req, UserDefinedMeaning.class);
        try(RWTransaction t = transactionService.beginWriteForAPI(req)) {
        	permissionsService.checkAdmin(t.getUser());
        	meaningsService.create(udm);
            t.commit("Created user-defined meaning: " + udm.id);
        }
        meaningsService.invalidateCache();
        auditTrailService.generic("meaning-create").with("meaningId", udm.id).emit();
        writeMessage(resp, "Created meaning %s", udm.id);
    }

    /**
     * The ":.+" pattern keeps any dots in the id as part of the path variable. The meaning is
     * fetched inside the transaction but written after it closes.
     */
    @AuditedCall({"msgType", "meaning-get", "meaningId", "${meaningId}"})
    @RequestMapping(value="/{meaningId:.+}", method=RequestMethod.GET)
    public void get(HttpServletRequest req, HttpServletResponse resp, @PathVariable String meaningId) throws Exception {
        UserDefinedMeaning udm = null;
        try(Transaction t = transactionService.beginRead()) {
        	authService.getTicketOrKey(req);
        	udm = getMeaningMandatory(meaningId);
        }
        writeJSON(resp, udm);
    }

    @AuditedCall({"msgType", "meaning-save", "meaningId", "${meaningId}"})
    @RequestMapping(value="/{meaningId:.+}", method=RequestMethod.PUT)
    public void update(HttpServletRequest req, HttpServletResponse resp, @PathVariable String meaningId) throws Exception {
    	UserDefinedMeaning udm = getRequestBodyAs(req, UserDefinedMeaning.class);
        // The id in the URL must equal the id in the body, so a PUT cannot save a meaning under a
        // different id.
        require(meaningId.equals(udm.id), "Meaning id does not match the requested URL");

        try(RWTransaction t = transactionService.beginWriteForAPI(req)) {
        	permissionsService.checkAdmin(t.getUser());
        	// Update replaces only an existing meaning. A missing id is reported as a malformed
        	// request here, not as NotFoundException as in get.
        	UserDefinedMeaning existing = meaningsService.getUnsafe(meaningId);
            if (existing == null) {
            	throw new DKUControllerBase.MalformedRequestException("Meaning '"+meaningId+"' does not exist");
            }
            meaningsService.save(udm);
            t.commit("Updated user-defined meaning: " + udm.id);
        }
        meaningsService.invalidateCache();
        writeMessage(resp, "Updated meaning %s", udm.id);
    }
    
    /**
     * Returns the stored meaning or throws NotFoundException naming the id, so callers never
     * receive null.
     */
    private UserDefinedMeaning getMeaningMandatory(String meaningId) throws IOException, NotFoundException {
        UserDefinedMeaning udm = meaningsService.getUnsafe(meaningId);
        if (udm == null) {
        	throw new NotFoundException("Meaning '"+meaningId+"' does not exist.");
        }
        return udm;
    }

    static DKULogger logger = DKULogger.getLogger("dip.api.meanings");

}
