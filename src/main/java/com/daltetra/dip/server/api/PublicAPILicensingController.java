/*
 * Serves three admin-only licensing endpoints: reading a combined licensing status, installing an
 * offline license, and computing license usage across several instances from supplied user lists.
 * Each handler first resolves the caller's auth context from the request and calls checkAdmin
 * inside a transaction opened through TransactionService, so licensing data is read or written
 * only after that check returns normally. The status handler gathers base status, limits and
 * features into one nested object and writes it as JSON. The install handler parses the posted
 * text into a License and commits a write transaction. The multi-instance handler does its
 * computation after its read transaction has closed.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.license.License;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.AbstractLicenseFeaturesStatusBuilder;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.server.services.licensing.MultiInstancesLicenseStatusComputer;
import com.daltetra.dip.server.services.licensing.RegistrationService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class PublicAPILicensingController extends PublicAPIControllerBase {

    @Autowired
    private MetaAuthService authService;

    @Autowired
    private PermissionsService permissionsService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private LicenseStatusService licenseStatusService;

    @Autowired
    private LicenseEnforcementService licenseEnforcementService;

    @Autowired
    private RegistrationService registrationService;

    /**
     * Holder whose three fields become the top-level keys of the JSON written by
     * getLicensingStatus; each stays null until filled.
     */
    static class LicensingFullStatus {
        LicenseStatusService.LicensingStatus base;
        LimitsStatusComputer.LicenseLimitsStatus limits;
        AbstractLicenseFeaturesStatusBuilder.LicenseFeaturesStatus features;
    }

    @AuditedCall({"msgType", "admin-licensing-status-get"})
    @RequestMapping(value="/publicapi/admin/licensing/status", method=RequestMethod.GET)
    public void getLicensingStatus(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        LicensingFullStatus ret = new LicensingFullStatus();
        // One read transaction covers the permission check and all three service reads; it closes
        // before the response is written.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);

            ret.base = licenseStatusService.getLicensingStatus();
            // Properties are cleared on the returned status before serialization, so the reply
            // carries no properties content.
            ret.base.properties = null;

            ret.limits = licenseEnforcementService.getLimitsStatus();
            ret.features = licenseEnforcementService.getFeaturesStatus();
        }
        // Runs outside the try block, so serialization happens only after the transaction has
        // closed, and never if the check or a read threw.
        writeJSON(resp, ret);
    }

    @AuditedCall({"msgType", "admin-licensing-set-license"})
    @RequestMapping(value="/publicapi/admin/licensing/license", method=RequestMethod.POST)
    public void setLicense(HttpServletRequest req, HttpServletResponse resp, @RequestBody String license) throws Exception {
        logger.debugV("Setting DSS licence");
        // Nothing is persisted unless commit is reached; a failed auth check or parse leaves the
        // block without committing.
        try (RWTransaction rw = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);

            // Two steps: RegistrationService.parseLicense turns the posted text into a string,
            // which JSON.parse then binds to License.
            License lic = JSON.parse(RegistrationService.parseLicense(license), License.class);
            registrationService.setOfflineLicense(lic);

            rw.commit("Installed license");
        }
    }

    @AuditedCall({"msgType", "admin-licensing-status-get"})
    @RequestMapping(value="/publicapi/admin/licensing/status-from-users", method=RequestMethod.POST)
    public @ResponseBody MultiInstancesLicenseStatusComputer.GlobalLicensingStatus getLicenseStatusFromUsersLists(HttpServletRequest req,
                                                                              HttpServletResponse resp,
                                                                              @RequestBody String query)
            throws Exception {
        // This read transaction covers only the admin check; the computation below runs after it
        // has closed.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }
        logger.info("Computing license status for multiple instances");
        MultiInstancesLicenseStatusComputer.LicenseUsageComputeQuery queryObj = JSON.parse(query,
                MultiInstancesLicenseStatusComputer.LicenseUsageComputeQuery.class);
        // A fresh computer per request, so no state is shared between calls; Spring serializes the
        // returned status as the body.
        return new MultiInstancesLicenseStatusComputer().compute(queryObj);
    }

}
