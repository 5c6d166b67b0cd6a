/*
 * Serves admin-only HTTP endpoints that read and replace three identity sections of the general
 * settings: SSO, LDAP and Azure AD. Each handler first resolves the caller's auth context from the
 * request inside a read transaction and passes it to the admin check. GET handlers read their
 * section in that same transaction and write it as JSON once the transaction is closed. PUT
 * handlers end the read transaction, parse the body, then open a write transaction as the caller
 * to reload, modify, save and commit the settings. Finally they echo the parsed body.
 */
package com.daltetra.dip.server.api.admin;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.SSOSettings;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.security.azure.AzureADSettings;
import com.daltetra.dip.security.ldap.LdapSettings;
import com.daltetra.dip.security.sso.DSSSSOService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.services.GeneralSettingsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class PublicAPIIAMController extends PublicAPIControllerBase{

    @Autowired
    private MetaAuthService authService;
    @Autowired
    private IPermissionsService permissionsService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private GeneralSettingsService generalSettingsService;
    @SuppressWarnings("unused")
    @Autowired
    private DSSSSOService dssssoService;


    /**
     * The section is copied out inside the read transaction, so JSON serialization in writeJSON
     * runs only after that transaction has been closed.
     */
    @RequestMapping(value = { "/publicapi/admin/iam/sso-settings" }, method = RequestMethod.GET)
    public void getSSOSettings(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        SSOSettings ssoSettings;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
            ssoSettings = generalSettingsService.read().ssoSettings;
        }
        writeJSON(resp, ssoSettings);
    }

    @RequestMapping(value = { "/publicapi/admin/iam/sso-settings" }, method = RequestMethod.PUT)
    public void updateSSOSettings(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // Declared outside the read block so the auth context resolved there can later open the
        // write transaction under the same identity.
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);

        }
        // The body is parsed only after the admin check passes, so a non-admin request fails
        // before its body is read, and a malformed body fails before any write transaction opens.
        SSOSettings ssoSettings = getRequestBodyAs(req, SSOSettings.class);

        // The write transaction is tied to the caller's auth context, which the save call below
        // also receives.
        try(
            RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx);
        ) {
            // The full settings are reloaded inside the write transaction and only ssoSettings is
            // replaced, so LDAP, Azure AD and other fields keep their stored values. The request
            // body replaces the whole SSO section rather than being merged field by field.
            GeneralSettingsDAO.GeneralSettings generalSettings = generalSettingsService.read();
            generalSettings.ssoSettings = ssoSettings;
            generalSettingsService.save(authCtx, generalSettings);
            // If read or save throws, this commit is never reached and try-with-resources still
            // closes the transaction.
            t.commit("Save SSO settings");
        }

        // The response is the object parsed from the request, not a fresh read of what was saved.
        writeJSON(resp, ssoSettings);
    }




    @RequestMapping(value = { "/publicapi/admin/iam/ldap-settings" }, method = RequestMethod.GET)
    public void getLDAPSettings(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        LdapSettings ldapSettings;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
            ldapSettings = generalSettingsService.read().ldapSettings;
        }
        writeJSON(resp, ldapSettings);
    }

    /**
     * Follows the same check, parse, reload, replace and commit order as updateSSOSettings,
     * applied to ldapSettings only.
     */
    @RequestMapping(value = { "/publicapi/admin/iam/ldap-settings" }, method = RequestMethod.PUT)
    public void updateLDAPSettings(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);

        }
        LdapSettings ldapSettings = getRequestBodyAs(req, LdapSettings.class);

        try(
            RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx);
        ) {
            GeneralSettingsDAO.GeneralSettings generalSettings = generalSettingsService.read();
            generalSettings.ldapSettings = ldapSettings;
            generalSettingsService.save(authCtx, generalSettings);
            t.commit("Save LDAP settings");
        }

        writeJSON(resp, ldapSettings);
    }



    @RequestMapping(value = { "/publicapi/admin/iam/azure-ad-settings" }, method = RequestMethod.GET)
    public void getAzureADSettings(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AzureADSettings azureADSettings;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
            azureADSettings = generalSettingsService.read().azureADSettings;
        }
        writeJSON(resp, azureADSettings);
    }

    /**
     * Follows the same sequence as updateSSOSettings, replacing only azureADSettings; the commit
     * message names this section.
     */
    @RequestMapping(value = { "/publicapi/admin/iam/azure-ad-settings" }, method = RequestMethod.PUT)
    public void updateAzureADSettings(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);

        }
        AzureADSettings azureADSettings = getRequestBodyAs(req, AzureADSettings.class);

        try(
            RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx);
        ) {
            GeneralSettingsDAO.GeneralSettings generalSettings = generalSettingsService.read();
            generalSettings.azureADSettings = azureADSettings;
            generalSettingsService.save(authCtx, generalSettings);
            t.commit("Save Azure AD settings");
        }

        writeJSON(resp, azureADSettings);
    }

}
