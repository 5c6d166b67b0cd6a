/*
 * Serves admin HTTP endpoints under /publicapi/admin/code-studios that list, read, update and
 * build code studio templates, passing storage and builds to CodeStudioTemplatesService. Every
 * handler opens a transaction from TransactionService and resolves the caller inside it with
 * MetaAuthService.getTicketOrKey. It then asks IPermissionsService before returning or changing
 * anything. Reads and builds run in a read transaction, while save runs in a write transaction
 * that is committed explicitly. An unknown template id raises NotFoundException before any
 * permission check, so the caller's rights only matter for ids that exist.
 */
package com.daltetra.dip.server.api.admin;

import com.daltetra.dip.codestudio.template.CodeStudioTemplate;
import com.daltetra.dip.codestudio.template.CodeStudioTemplatesService;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.MinimalRWTransaction;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Public API controller for managing code studios templates.
 */
@Controller
@RequestMapping(value="/publicapi/admin/code-studios")
public class PublicAPICodeStudioTemplatesController extends PublicAPIControllerBase {
    @Autowired private MetaAuthService authService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private TransactionService transactionService;
    /**
     * Supplies template heads, full templates, saving and builds; every call to it below happens
     * inside a transaction opened by the handler.
     */
    @Autowired private CodeStudioTemplatesService codeStudioTemplatesService;

    @AuditedCall(value={"msgType", "code-studio-templates-list-heads"})
    @RequestMapping(value = "/", method = RequestMethod.GET)
    @ResponseBody
    public List<CodeStudioTemplate.ListItem> listHeads(HttpServletRequest req) throws Exception {
        // Only the items list of this holder is used: it gathers the visible heads and is returned
        // bare, not the holder itself.
        CodeStudioTemplate.FilteredListItems heads = new CodeStudioTemplate.FilteredListItems();
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            for(CodeStudioTemplate.ListItem head : codeStudioTemplatesService.listHeads()) {
                // Each head is kept when the caller has any kind of access to that template id, so
                // a caller with no access at all gets an empty list rather than an error.
                if (permissionsService.hasAnyCodeStudioTemplateAccess(authCtx, head.id)) {
                    heads.items.add(head);
                }
            }
        }
        // Returned after the read transaction has closed; the list was fully built inside it.
        return heads.items;
    }

    @AuditedCall(value={"msgType", "code-studio-templates-get", "codeStudioTemplateId", "${codeStudioTemplateId}"})
    @RequestMapping(value = "/{codeStudioTemplateId}", method = RequestMethod.GET)
    @ResponseBody
    public CodeStudioTemplate get(
            HttpServletRequest req,
            HttpServletResponse resp,
            @PathVariable String codeStudioTemplateId
    ) throws Exception {
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            // The lookup comes before the permission check, so an unknown id yields
            // NotFoundException whatever the caller's rights.
            CodeStudioTemplate template = codeStudioTemplatesService.getOrNullUnsafe(codeStudioTemplateId);
            if (template == null) {
                throw new NotFoundException("Code studio template '" + codeStudioTemplateId + "' doesn't exist");
            }
            // Reading needs only some access, whereas save and build both require the UPDATE
            // privilege.
            if (!permissionsService.hasAnyCodeStudioTemplateAccess(authCtx, codeStudioTemplateId)) {
                throw new UnauthorizedException("Cannot access the code studio template","code-studio-template-read");
            }
            return template;
        }
    }

    /**
     * The {codeStudioTemplateId:.+} pattern makes the variable take the rest of the segment, dots
     * included; the GET and build mappings use the plain form.
     */
    @AuditedCall(value={"msgType", "code-studio-templates-save", "codeStudioTemplateId", "${codeStudioTemplateId}"})
    @RequestMapping(value = "/{codeStudioTemplateId:.+}", method = RequestMethod.PUT)
    public void save(
            HttpServletRequest req,
            HttpServletResponse resp,
            @PathVariable String codeStudioTemplateId
    ) throws Exception {
        // The body is parsed before the transaction opens, and the id from the URL then overwrites
        // any id in the body, so a PUT can only write the template named in the path.
        CodeStudioTemplate template = getRequestBodyAs(req, CodeStudioTemplate.class);
        template.id = codeStudioTemplateId;
        try(RWTransaction t = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            // The stored copy is fetched only to confirm the template exists, so this endpoint
            // never creates a new template.
            CodeStudioTemplate existing = codeStudioTemplatesService.getOrNullUnsafe(codeStudioTemplateId);
            if (existing == null) {
                throw new NotFoundException("Code studio template '" + codeStudioTemplateId + "' doesn't exist");
            }
            if (!permissionsService.hasCodeStudioTemplatePrivilege(authCtx, codeStudioTemplateId, Privileges.CodeStudioTemplatePrivilegeType.UPDATE)) {
                throw new UnauthorizedException("Cannot update the code studio template","code-studio-template-update");
            }
            codeStudioTemplatesService.save(template);
            // The commit message names label and id: label "Py env" with id "py1" gives "Saved
            // Code Studio template Py env (py1)".
            t.commit(String.format("Saved Code Studio template %s (%s)", template.getLabel(), template.id), 0L, MinimalRWTransaction.TransactionGitCommitPolicy.IF_AUTO);
        }
    }

    @AuditedCall(value={"msgType", "code-studio-templates-build", "codeStudioTemplateId", "${codeStudioTemplateId}"})
    @RequestMapping(value = "/{codeStudioTemplateId}/build", method = RequestMethod.POST)
    @ResponseBody
    public FutureResponse<CodeStudioTemplatesService.CodeStudioTemplateBuildResults> build(
          HttpServletRequest req,
          HttpServletResponse resp,
          @PathVariable String codeStudioTemplateId,
          @RequestParam(required=false, defaultValue="false") boolean withNoCache
    ) throws Exception {
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            CodeStudioTemplate template = codeStudioTemplatesService.getOrNullUnsafe(codeStudioTemplateId);
            if (template == null) {
                throw new NotFoundException("Code studio template '" + codeStudioTemplateId + "' doesn't exist");
            }
            // Building is gated by the same UPDATE privilege as saving, and the error carries the
            // update code rather than a build-specific one.
            if (!permissionsService.hasCodeStudioTemplatePrivilege(authCtx, codeStudioTemplateId, Privileges.CodeStudioTemplatePrivilegeType.UPDATE)) {
                throw new UnauthorizedException("Cannot build the code studio template","code-studio-template-update");
            }
            // withNoCache is false unless the query parameter sets it; the FutureResponse from
            // startBuild is serialized as the response body.
            return codeStudioTemplatesService.startBuild(authCtx, codeStudioTemplateId, withNoCache);
        }
    }
}
