/*
 * Exposes public API endpoints for managing project standards checks and scopes and for running
 * checks against a project, handing the real work to ProjectStandardsService. Every handler first
 * resolves the caller's AuthCtx from the request and checks permissions before calling the
 * service. The check and scope endpoints require admin. The per-project endpoints require
 * project-level WRITE_CONF to run checks and READ_CONF to read results. Reads use a read
 * transaction, and changes use a write transaction that is committed with a message describing the
 * change. On the per-project endpoints the transaction covers only authentication and the
 * permission check, and the service call happens after it closes.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.projectstandards.ProjectStandardsCheck;
import com.daltetra.dip.projectstandards.ProjectStandardsCheckSpecInfo;
import com.daltetra.dip.projectstandards.ProjectStandardsRunReport;
import com.daltetra.dip.projectstandards.ProjectStandardsScope;
import com.daltetra.dip.projectstandards.ProjectStandardsService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Each handler is tagged with AuditedCall and a msgType; the per-project handlers also record the
 * projectKey path variable through the ${projectKey} placeholder.
 */
@Controller
public class PublicAPIProjectStandardsController extends PublicAPIControllerBase {

  @Autowired
  private TransactionService transactionService;

  @Autowired
  private MetaAuthService authService;

  @Autowired
  private IPermissionsService permissionsService;

  @Autowired
  private ProjectStandardsService projectStandardsService;

  @AuditedCall({"msgType", "project-standards-list-check-specs"})
  @RequestMapping(value="/publicapi/project-standards/check-specs", method=RequestMethod.GET)
  @ResponseBody
  public List<ProjectStandardsCheckSpecInfo> listCheckSpecs(HttpServletRequest req, HttpServletResponse resp) throws Exception {
    // Authentication and the admin check run inside the read transaction, so a caller who fails
    // either one never reaches the service; try-with-resources closes the transaction on both the
    // return and the exception path.
    try (Transaction t = transactionService.beginRead()) {
      AuthCtx authCtx = authService.getTicketOrKey(req);
      permissionsService.checkAdmin(authCtx);

      return projectStandardsService.listSpecsInfo();
    }
  }

  @AuditedCall({"msgType", "project-standards-checks-import"})
  @RequestMapping(value="/publicapi/project-standards/checks/actions/import", method=RequestMethod.POST)
  @ResponseBody
  public List<ProjectStandardsCheck> importChecksByElementTypes(HttpServletRequest req, HttpServletResponse resp, @RequestParam List<String> checkSpecElementTypes) throws Exception {
    // If authentication, the admin check or the import throws, commitV is never reached and the
    // transaction is only closed by try-with-resources.
    try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
      AuthCtx authCtx = authService.getTicketOrKey(req);
      permissionsService.checkAdmin(authCtx);

      // The size of the returned list goes into the commit message, so an import that yields three
      // checks from two element types records "3 project standards checks have been created from
      // element types" followed by the two types.
      List<ProjectStandardsCheck> newChecks = projectStandardsService.importChecksFromCheckSpecs(checkSpecElementTypes);

      t.commitV("%d project standards checks have been created from element types %s", newChecks.size(), checkSpecElementTypes);
      return newChecks;
    }
  }

  @AuditedCall({"msgType", "project-standards-check-get"})
  @RequestMapping(value="/publicapi/project-standards/checks/{checkId}", method=RequestMethod.GET)
  @ResponseBody
  public ProjectStandardsCheck getCheck(HttpServletRequest req, HttpServletResponse resp, @PathVariable String checkId) throws Exception {
    try (Transaction t = transactionService.beginRead()) {
      AuthCtx authCtx = authService.getTicketOrKey(req);
      permissionsService.checkAdmin(authCtx);

      return projectStandardsService.getCheckUnsafe(checkId);
    }
  }

  @AuditedCall({"msgType", "project-standards-check-save"})
  @RequestMapping(value="/publicapi/project-standards/checks/{checkId}", method=RequestMethod.PUT)
  @ResponseBody
  public ProjectStandardsCheck saveCheck(HttpServletRequest req, HttpServletResponse resp, @PathVariable String checkId, @RequestBody ProjectStandardsCheck check) throws Exception {
    // The body id must be empty or equal to the path id. For example, path "c1" with body id "c2"
    // throws IllegalArgumentException before any transaction is opened, while a null body id is
    // accepted and then set to "c1".
    if (StringUtils.isNotEmpty(check.id) && !check.id.equals(checkId)) {
      throw new IllegalArgumentException(String.format("Id of the check '%s' should be null or equal to the id in the URL path '%s'", check.id, checkId));
    }
    // The path id always wins, so the service and the commit message both see the id from the URL.
    check.id = checkId;

    try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
      AuthCtx authCtx = authService.getTicketOrKey(req);
      permissionsService.checkAdmin(authCtx);

      projectStandardsService.saveCheck(check);

      t.commitV("Project standards check with id '%s' has been saved", check.id);
      // The request object itself is returned after saveCheck, whereas saveScope returns the
      // object the service hands back.
      return check;
    }
  }


  /**
   * Responds with no body; the delete and the commit share one write transaction, so a failing
   * delete skips the commit.
   */
  @AuditedCall({"msgType", "project-standards-check-delete"})
  @RequestMapping(value="/publicapi/project-standards/checks/{checkId}", method=RequestMethod.DELETE)
  @ResponseBody
  public void deleteCheck(HttpServletRequest req, HttpServletResponse resp, @PathVariable String checkId) throws Exception {
    try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
      AuthCtx authCtx = authService.getTicketOrKey(req);
      permissionsService.checkAdmin(authCtx);

      projectStandardsService.deleteCheck(checkId);

      t.commitV("Project standards check with id '%s' has been deleted", checkId);
    }
  }

  @AuditedCall({"msgType", "project-standards-checks-get"})
  @RequestMapping(value="/publicapi/project-standards/checks", method=RequestMethod.GET)
  @ResponseBody
  public List<ProjectStandardsCheck> getChecks(HttpServletRequest req, HttpServletResponse resp) throws Exception {
    try (Transaction t = transactionService.beginRead()) {
      AuthCtx authCtx = authService.getTicketOrKey(req);
      permissionsService.checkAdmin(authCtx);

      // All checks come back in one list with no paging or filtering at this layer.
      return projectStandardsService.getChecksUnsafe();
    }
  }

  @AuditedCall({"msgType", "project-standards-scope-get"})
  @RequestMapping(value="/publicapi/project-standards/scopes/{scopeName}", method=RequestMethod.GET)
  @ResponseBody
  public ProjectStandardsScope getScope(HttpServletRequest req, HttpServletResponse resp, @PathVariable String scopeName) throws Exception {
    try (Transaction t = transactionService.beginRead()) {
      AuthCtx authCtx = authService.getTicketOrKey(req);
      permissionsService.checkAdmin(authCtx);

      return projectStandardsService.getScopeUnsafe(scopeName);
    }
  }

  @AuditedCall({"msgType", "project-standards-scope-create"})
  @RequestMapping(value="/publicapi/project-standards/scopes/{scopeName}", method=RequestMethod.POST)
  @ResponseBody
  public ProjectStandardsScope createScope(HttpServletRequest req, HttpServletResponse resp, @PathVariable String scopeName, @RequestBody ProjectStandardsScope newScope) throws Exception {
    // Same rule as for check ids: a scope name in the body must be empty or match the path name,
    // and it is checked before the write transaction opens.
    if (StringUtils.isNotEmpty(newScope.name) && !newScope.name.equals(scopeName)) {
      throw new IllegalArgumentException(String.format("Name of the scope '%s' should be null or equal to the name in the URL path '%s'", newScope.name, scopeName));
    }
    newScope.name = scopeName;

    try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
      AuthCtx authCtx = authService.getTicketOrKey(req);
      permissionsService.checkAdmin(authCtx);

      projectStandardsService.createScope(newScope);

      t.commitV("Project standards scope with name '%s' has been created", newScope.name);
      // The response is the request object with its name taken from the path, not a value returned
      // by createScope.
      return newScope;
    }
  }


  @AuditedCall({"msgType", "project-standards-scope-save"})
  @RequestMapping(value="/publicapi/project-standards/scopes/{scopeName}", method=RequestMethod.PUT)
  @ResponseBody
  public ProjectStandardsScope saveScope(HttpServletRequest req, HttpServletResponse resp, @PathVariable String scopeName, @RequestBody ProjectStandardsScope newScope) throws Exception {
    if (StringUtils.isNotEmpty(newScope.name) && !newScope.name.equals(scopeName)) {
      throw new IllegalArgumentException(String.format("Name of the scope '%s' should be null or equal to the name in the URL path '%s'", newScope.name, scopeName));
    }
    // Overwriting the name means the service saves the scope under the URL name even when the body
    // left it null.
    newScope.name = scopeName;

    try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
      AuthCtx authCtx = authService.getTicketOrKey(req);
      permissionsService.checkAdmin(authCtx);

      // The response is whatever saveScope returns, while the commit message uses the name taken
      // from the path.
      ProjectStandardsScope savedScope = projectStandardsService.saveScope(newScope);

      t.commitV("Project standards scope with name '%s' has been saved", newScope.name);
      return savedScope;
    }
  }

  @AuditedCall({"msgType", "project-standards-scope-delete"})
  @RequestMapping(value="/publicapi/project-standards/scopes/{scopeName}", method=RequestMethod.DELETE)
  @ResponseBody
  public void deleteScope(HttpServletRequest req, HttpServletResponse resp, @PathVariable String scopeName) throws Exception {
    try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
      AuthCtx authCtx = authService.getTicketOrKey(req);
      permissionsService.checkAdmin(authCtx);

      projectStandardsService.deleteScope(scopeName);

      t.commitV("Project standards scope with name '%s' has been deleted", scopeName);
    }
  }

  @AuditedCall({"msgType", "project-standards-scope-reorder"})
  @RequestMapping(value="/publicapi/project-standards/scopes/{scopeName}/actions/reorder", method=RequestMethod.POST)
  @ResponseBody
  public void reorderScope(HttpServletRequest req, HttpServletResponse resp, @PathVariable String scopeName, @RequestParam int index) throws Exception {
    try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
      AuthCtx authCtx = authService.getTicketOrKey(req);
      permissionsService.checkAdmin(authCtx);

      projectStandardsService.reorderScope(scopeName, index);

      t.commitV("Project standards scope with name '%s' has been moved at index %s", scopeName, index);
    }
  }

  @AuditedCall({"msgType", "project-standards-scopes-get"})
  @RequestMapping(value="/publicapi/project-standards/scopes", method=RequestMethod.GET)
  @ResponseBody
  public List<ProjectStandardsScope> getScopes(HttpServletRequest req, HttpServletResponse resp) throws Exception {
    try (Transaction t = transactionService.beginRead()) {
      AuthCtx authCtx = authService.getTicketOrKey(req);
      permissionsService.checkAdmin(authCtx);

      return projectStandardsService.getScopesUnsafe();
    }
  }

  @AuditedCall({"msgType", "project-standards-default-scope-get"})
  @RequestMapping(value="/publicapi/project-standards/default-scope", method=RequestMethod.GET)
  @ResponseBody
  public ProjectStandardsScope getDefaultScope(HttpServletRequest req, HttpServletResponse resp) throws Exception {
    try (Transaction t = transactionService.beginRead()) {
      AuthCtx authCtx = authService.getTicketOrKey(req);
      permissionsService.checkAdmin(authCtx);

      // Admin is required here too, even though the result is a single scope.
      return projectStandardsService.getDefaultScopeUnsafe();
    }
  }

  @AuditedCall({"msgType", "project-standards-run", "projectKey", "${projectKey}"})
  @RequestMapping(value="/publicapi/projects/{projectKey}/project-standards/actions/run", method=RequestMethod.POST)
  @ResponseBody
  public FutureResponse<ProjectStandardsRunReport> run(HttpServletRequest req, HttpServletResponse resp,
                                                       @PathVariable String projectKey,
                                                       @RequestParam(required = false) List<String> checkIds) throws Exception {
    // authCtx is declared outside the try so that it outlives the read transaction and can be
    // passed to run_NT after the transaction has closed.
    AuthCtx authCtx;
    try (Transaction t = transactionService.beginRead()) {
      authCtx = authService.getTicketOrKey(req);
      // Running checks needs WRITE_CONF on the project, while reading the last report or the
      // project's scope needs only READ_CONF.
      permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
    }
    // The FutureResponse from run_NT is returned as is, and checkIds may be null because the
    // parameter is optional.
    return projectStandardsService.run_NT(authCtx, projectKey, checkIds);
  }

  @AuditedCall({"msgType", "project-standards-last-report", "projectKey", "${projectKey}"})
  @RequestMapping(value="/publicapi/projects/{projectKey}/project-standards/last-report", method=RequestMethod.GET)
  @ResponseBody
  public ProjectStandardsRunReport getLastReport(HttpServletRequest req, HttpServletResponse resp,
                                                 @PathVariable String projectKey) throws Exception {
    // The transaction spans only the permission check; getLastReport is called after it has
    // closed.
    try (Transaction t = transactionService.beginRead()) {
      AuthCtx authCtx = authService.getTicketOrKey(req);
      permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
    }
    return projectStandardsService.getLastReport(projectKey);
  }

  @AuditedCall({"msgType", "project-standards-get-scope-for-project", "projectKey", "${projectKey}"})
  @RequestMapping(value="/publicapi/projects/{projectKey}/project-standards/scope", method=RequestMethod.GET)
  @ResponseBody
  public String getScopeForProject(HttpServletRequest req, HttpServletResponse resp,
                                         @PathVariable String projectKey) throws Exception {
    try (Transaction t = transactionService.beginRead()) {
      AuthCtx authCtx = authService.getTicketOrKey(req);
      permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
    }
    // Only the scope's name is sent back, taken from the object getScopeForProject returns after
    // the read transaction has closed.
    return projectStandardsService.getScopeForProject(projectKey).name;
  }

}
