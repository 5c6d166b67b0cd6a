/*
 * Exposes code environment administration over a public HTTP API: listing, reading, creating,
 * updating, deleting, rebuilding images, toggling Jupyter support, finding usages and fetching
 * build logs. Most handlers run in the same order. They open a short read transaction only to
 * authenticate the caller and check privileges, close it, and then dispatch on the node type.
 * Automation nodes go to the automation service, design nodes to the design service, and any other
 * node type gets an IllegalArgumentException. Long-running operations produce a FutureResponse.
 * With the wait flag, which defaults to true, the handler blocks through the future service and
 * returns the final result; otherwise it returns the pending future. Updates copy a fixed set of
 * fields from the request body onto the currently stored environment and save that environment, so
 * any field outside the set keeps its stored value.
 */
package com.daltetra.dip.server.api.admin;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.code.AutomationNodeCodeEnvsService;
import com.daltetra.dip.code.AutomationNodeManagedEnvUtils;
import com.daltetra.dip.code.AvailablePythonInterpretersService;
import com.daltetra.dip.code.CodeEnvCodes;
import com.daltetra.dip.code.CodeEnvModel.AbstractAutomationUIEnvVersion;
import com.daltetra.dip.code.CodeEnvModel.AbstractDesignUIEnv;
import com.daltetra.dip.code.CodeEnvModel.AbstractEnvDesc;
import com.daltetra.dip.code.CodeEnvModel.AutomationEnvRootDef;
import com.daltetra.dip.code.CodeEnvModel.AutomationNewEnvSpec;
import com.daltetra.dip.code.CodeEnvModel.AutomationUIEnv;
import com.daltetra.dip.code.CodeEnvModel.AutomationUIPythonEnv;
import com.daltetra.dip.code.CodeEnvModel.AutomationUIPythonEnvVersion;
import com.daltetra.dip.code.CodeEnvModel.AutomationUIREnv;
import com.daltetra.dip.code.CodeEnvModel.AutomationUIREnvVersion;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvDeploymentMode;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvListItem;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvUpdateSettings;
import com.daltetra.dip.code.CodeEnvModel.DesignNewPythonEnvSpec;
import com.daltetra.dip.code.CodeEnvModel.DesignNewREnvSpec;
import com.daltetra.dip.code.CodeEnvModel.DesignUIPythonEnv;
import com.daltetra.dip.code.CodeEnvModel.DesignUIREnv;
import com.daltetra.dip.code.CodeEnvModel.EnvCreationResult;
import com.daltetra.dip.code.CodeEnvModel.EnvDeletionResult;
import com.daltetra.dip.code.CodeEnvModel.EnvImageRebuildResult;
import com.daltetra.dip.code.CodeEnvModel.EnvLang;
import com.daltetra.dip.code.CodeEnvModel.EnvUpdateResult;
import com.daltetra.dip.code.CodeEnvModel.EnvVersionRef;
import com.daltetra.dip.code.CodeEnvModel.UsedCodeEnvRef;
import com.daltetra.dip.code.CodeEnvUsagesService;
import com.daltetra.dip.code.DSSInternalCodeEnvsService;
import com.daltetra.dip.code.DSSInternalCodeEnvsService.DSSInternalCodeEnvType;
import com.daltetra.dip.code.DesignNodeCodeEnvsService;
import com.daltetra.dip.code.DesignNodeCodeEnvsService.CodeEnvFromPresetResult;
import com.daltetra.dip.code.StandardPythonInterpreter;
import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.futures.FutureOrResultResponse;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.projects.importexport.CommonBundleUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges.CodeEnvLevelPrivilegeType;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Maps;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/publicapi/admin/code-envs")
public class PublicAPICodeEnvsController extends PublicAPIControllerBase {
    @Autowired
    private MetaAuthService authService;

    @Autowired
    private IPermissionsService permissionsService;

    /**
     * Used only to open read transactions around authentication and permission checks. Each
     * handler closes its transaction before starting long work, except getEnvVersion, which keeps
     * all of its work inside one transaction.
     */
    @Autowired
    private TransactionService transactionService;
    
    /**
     * Each handler calls either this service or the design service below, chosen by the node type
     * at request time, never both.
     */
    @Autowired
    private AutomationNodeCodeEnvsService automationNodeCodeEnvsService;

    @Autowired
    private DesignNodeCodeEnvsService designNodeCodeEnvsService;

    @Autowired
    private DSSInternalCodeEnvsService dssInternalCodeEnvsService;

    @Autowired
    private CodeEnvUsagesService codeEnvUsagesService;

    /**
     * Consulted only by addInternal, and only when the caller gives no interpreter, to know which
     * interpreters are installed.
     */
    @Autowired
    private AvailablePythonInterpretersService availablePythonInterpretersService;
    
    /**
     * Turns a pending FutureResponse into its final one when the caller asks to wait; handlers
     * then unwrap fr.result for the body.
     */
    @Autowired
    private FutureService futureService;
    
    /**
     * Only add emits audit events through this service, for both success and failure; the other
     * handlers rely on their AuditedCall annotation instead.
     */
    @Autowired
    private AuditTrailService auditTrailService;
    
    // ---------------------------------------------------------------------

    @AuditedCall({"msgType", "admin-code-envs-list"})
    @RequestMapping(value ="/", method = RequestMethod.GET)
    public void list(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        try (Transaction t = transactionService.beginRead()) {            
            // The returned context is dropped. This handler authenticates the caller but runs no
            // privilege check, and neither listing call below takes a caller context.
            authService.getTicketOrKey(req);
        }
        
        // The node type decides which service answers. Any type other than AUTOMATION or DESIGN
        // fails with IllegalArgumentException, and the same three-way dispatch recurs in most
        // handlers below.
        switch (ApplicationConfigurator.getNodeType()) {
        case AUTOMATION:
            writeJSON(resp, automationNodeCodeEnvsService.listCodeEnvsWithKernelSpecNames_NT());
            break;
        case DESIGN:
            writeJSON(resp, designNodeCodeEnvsService.listCodeEnvsWithKernelSpecNames_NT());
            break;
        default:
            throw new IllegalArgumentException("No code envs on nodes of type " + ApplicationConfigurator.getNodeType());
        }
    }

    // ---------------------------------------------------------------------    
    
    @AuditedCall({"msgType", "admin-code-envs-get"})
    @RequestMapping(value = "/{envLang}/{envName:.+}", method = RequestMethod.GET)
    public void get(HttpServletRequest req, HttpServletResponse resp, @PathVariable String envLang, @PathVariable String envName)  throws Exception {
        // The .+ pattern on envName in the mapping lets names containing dots reach this handler
        // whole. The auth context is kept here because both UI-env getters take it.
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
        }
        
        // envLang is upper-cased before Enum.valueOf, so "python" and "Python" both give PYTHON. A
        // value matching no constant throws IllegalArgumentException from valueOf.
        EnvLang el = EnvLang.valueOf(envLang.toUpperCase());
        switch (ApplicationConfigurator.getNodeType()) {
        case AUTOMATION:
            writeJSON(resp, automationNodeCodeEnvsService.getAutomationUIEnv(authCtx, el, envName));
            break;
        case DESIGN:
            writeJSON(resp, designNodeCodeEnvsService.getDesignUIEnv(authCtx, el, envName));
            break;
        default:
            throw new IllegalArgumentException("No code envs on nodes of type " + ApplicationConfigurator.getNodeType());
        }        
    }
    
    // ---------------------------------------------------------------------

    @AuditedCall({"msgType", "admin-code-envs-delete", "envLang", "${envLang}", "envName", "${envName}"})
    @RequestMapping(value = "/{envLang}/{envName:.+}", method = RequestMethod.DELETE)
    public @ResponseBody FutureOrResultResponse<EnvDeletionResult> delete(HttpServletRequest req, HttpServletResponse resp,
                                                                          @PathVariable String envLang, @PathVariable String envName,
                                                                          @RequestParam(required=false, defaultValue="true") boolean wait) throws Exception  {
        
        // The language is parsed before authentication, so a malformed envLang fails before the
        // caller's ticket or key is even read.
        EnvLang el = EnvLang.valueOf(envLang.toUpperCase());
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            // Deletion is gated on the MANAGE_USERS privilege for this specific env, not on UPDATE
            // or on admin rights.
            permissionsService.checkCodeEnvPrivileges(authCtx, el, envName, CodeEnvLevelPrivilegeType.MANAGE_USERS);
        }
        
        logger.info("Deleting " + envName + " of type " + el);
        FutureResponse<EnvDeletionResult> fr;
        switch (ApplicationConfigurator.getNodeType()) {
        case AUTOMATION:
            fr = automationNodeCodeEnvsService.startEnvDelete(authCtx, el, envName);
            break;
        case DESIGN:
            fr = designNodeCodeEnvsService.startEnvDelete(authCtx, el, envName);
            break;
        default:
            throw new IllegalArgumentException("No code envs on nodes of type " + ApplicationConfigurator.getNodeType());
        }
        
        // With wait, the call blocks until the deletion future reaches its final response and only
        // its result is returned. Without wait, the caller receives the FutureResponse itself.
        if (wait) {
            fr = futureService.waitForFinalResponse(fr);
            return new FutureOrResultResponse<>(fr.result);
        } else {
            return new FutureOrResultResponse<>(fr);
        }
    }
    
    // ---------------------------------------------------------------------

    @AuditedCall({"msgType", "admin-internal-code-env-create", "codeEnvVersion", "${codeEnvVersion}", "pythonInterpreter", "${pythonInterpreter}", "dssInternalCodeEnvType", "${dssInternalCodeEnvType}"})
    @RequestMapping("/internal-env/create")
    public @ResponseBody FutureOrResultResponse<EnvCreationResult> addInternal(HttpServletRequest req,
            HttpServletResponse resp, @RequestParam(required = false) @Nullable String codeEnvVersion,
            @RequestParam(required = false) @Nullable String pythonInterpreter,
            @RequestParam String dssInternalCodeEnvType,
            @RequestParam(required = false, defaultValue = "true") boolean wait) throws Exception {
        // authCtx is final and assigned inside the try-with-resources, so it stays usable after
        // the transaction has closed.
        final AuthCtx authCtx;

        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            // Creating an internal env needs only the general create-code-env privilege, with no
            // env-level check, since the env does not exist yet.
            permissionsService.checkCreateCodeEnvPrivilege(authCtx);
        }

        // dssInternalCodeEnvType is mandatory and is parsed into the enum first, because both the
        // interpreter lookup and the existence check below depend on it.
        final DSSInternalCodeEnvType envType = parseEnumFromString(dssInternalCodeEnvType, DSSInternalCodeEnvType.class);
        
        // Get interpreter automatically before making the request
        if (pythonInterpreter == null) {
            // With no interpreter given, the preferred installed interpreter is chosen for this
            // env type and optional version. The candidates come from the list of available
            // interpreters on this machine.
            final Optional<StandardPythonInterpreter> optionalPythonInterpreter = DSSInternalCodeEnvsService.getPreferredInstalledInterpreterOrNull(
                envType,
                codeEnvVersion,
                availablePythonInterpretersService.getAvailablePythonInterpreters()
            );
            // An empty Optional means no installed interpreter suits this internal env type.
            // Creation then stops with ERR_CODEENV_CREATION_FAILED before any existence check or
            // creation happens.
            if (optionalPythonInterpreter.isEmpty()) {
                throw new CodedIOException(CodeEnvCodes.ERR_CODEENV_CREATION_FAILED, String.format(
                    "No supported interpreter installed on this machine for the '%s' internal code environment.",
                    envType
                ));
            }
            // The chosen interpreter is turned back into a string, so both branches leave
            // pythonInterpreter as text for the upper-casing below.
            pythonInterpreter = optionalPythonInterpreter.get().toString();
        }
        else {
            // An explicit interpreter is still passed through StandardPythonInterpreter. A name
            // that parseEnumFromString cannot map fails here, before anything is looked up or
            // created.
            pythonInterpreter = parseEnumFromString(pythonInterpreter, StandardPythonInterpreter.class).toString();
        }
        // Looks up an existing internal env for the same type and version; codeEnvVersion may
        // still be null at this point.
        final Optional<CodeEnvListItem> codeEnvListItem = dssInternalCodeEnvsService.getCodeEnv_NT(envType, codeEnvVersion);
        if(codeEnvListItem.isPresent()) {
            // An existing env is reported with a CONFLICT (409) error written straight to the
            // response, and null is returned. No future is started and no result body is produced.
            sendErrorFromThrowableNoStack(new CodedIOException(CodeEnvCodes.ERR_CODEENV_EXISTING_ENV, String.format(
                    "The specified code env '%s' already exists.",
                    envType
            )), HttpServletResponse.SC_CONFLICT, resp);
            return null;
        }

        // The interpreter string is upper-cased whichever branch produced it, then handed to the
        // service with the parsed env type and the raw version.
        FutureResponse<EnvCreationResult> fr = dssInternalCodeEnvsService.createCodeEnv(authCtx, envType, codeEnvVersion, pythonInterpreter.toUpperCase());
        if (wait) {
            fr = futureService.waitForFinalResponse(fr);
            return new FutureOrResultResponse<>(fr.result);
        } else {
            return new FutureOrResultResponse<>(fr);
        }
    }

    // ---------------------------------------------------------------------

    @AuditInline
    @RequestMapping(value = "/{envLang}/{envName:.+}", method = RequestMethod.POST)
    public @ResponseBody FutureOrResultResponse<EnvCreationResult> add(HttpServletRequest req,
            HttpServletResponse resp, @PathVariable String envLang, @PathVariable String envName,
            @RequestParam(required = false, defaultValue = "true") boolean wait) throws Exception {
        // el is also used in the catch block for auditing, so it is parsed outside the try. A
        // parse failure here, like an authentication failure, is thrown without a failure audit
        // event.
        EnvLang el = EnvLang.valueOf(envLang.toUpperCase());
        final AuthCtx authCtx;

        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            // Creation needs only the general create privilege, on either node type and for either
            // language.
            permissionsService.checkCreateCodeEnvPrivilege(authCtx);
        }

        // Everything from body parsing to starting the future sits in this try. Any failure there
        // emits exactly one failure audit event and is rethrown unchanged.
        try {

            FutureResponse<EnvCreationResult> fr;
            switch (ApplicationConfigurator.getNodeType()) {
            case AUTOMATION:
                // The body is deserialized into the automation spec. Language and name are then
                // taken from the path, overwriting whatever the body held for them.
                final AutomationNewEnvSpec spec = getRequestBodyAs(req, AutomationNewEnvSpec.class);

                // DSS_INTERNAL envs may only be created through /internal-env/create. The check
                // runs before the spec is altered or logged, and its exception goes through the
                // failure audit.
                if (CodeEnvDeploymentMode.DSS_INTERNAL.equals(spec.deploymentMode)){
                    throw new IllegalArgumentException(
                        "Manual creation of a DSS_INTERNAL code environment is disabled. Please use the dedicated API for internal code environment creation"
                    );
                }
                spec.envLang = el;
                spec.envName = envName;
                logger.info("Creating " + envName + " of type " + el + " with spec " + JSON.log(spec));
                fr = automationNodeCodeEnvsService.startCreateEnv(authCtx, spec);
                break;
                
            case DESIGN:
                // On design nodes the body type depends on the language, so the body is read only
                // once el is known. Each branch repeats the DSS_INTERNAL rejection.
                switch (el) {
                case PYTHON:
                    final DesignNewPythonEnvSpec pythonSpec = getRequestBodyAs(req, DesignNewPythonEnvSpec.class);

                    if (CodeEnvDeploymentMode.DSS_INTERNAL.equals(pythonSpec.deploymentMode)){
                        throw new IllegalArgumentException(
                            "Manual creation of a DSS_INTERNAL code environment is disabled. Please use the dedicated API for internal code environment creation."
                        );
                    }
                    // The design specs take only the name from the path; the language is implied
                    // by which spec type and start method are used.
                    pythonSpec.envName = envName;
                    // The Python spec is completed from its interpreter before it is logged and
                    // started, so the logged spec matches what the service receives.
                    pythonSpec.initializeCorePackageSetBasedOnInterpreter();
                    logger.info("Creating " + envName + " of type " + el + " with spec " + JSON.log(pythonSpec));
                    fr = designNodeCodeEnvsService.startCreatePythonEnv(authCtx, pythonSpec);
                    break;
                case R:
                    final DesignNewREnvSpec rSpec = getRequestBodyAs(req, DesignNewREnvSpec.class);

                    if (CodeEnvDeploymentMode.DSS_INTERNAL.equals(rSpec.deploymentMode)){
                        throw new IllegalArgumentException(
                            "Manual creation of a DSS_INTERNAL code environment is disabled. Please use the dedicated API for internal code environment creation."
                        );
                    }
                    rSpec.envName = envName;
                    logger.info("Creating " + envName + " of type " + el + " with spec " + JSON.log(rSpec));
                    fr = designNodeCodeEnvsService.startCreateREnv(authCtx, rSpec);
                    break;
                default:
                    throw new Error("unreachable");
                }
                break;

            default:
                throw new IllegalArgumentException("No code envs on nodes of type " + ApplicationConfigurator.getNodeType());
            }
            // Both branches emit the same success event. Without wait, it is emitted as soon as
            // the future is started, without waiting for creation to finish.
            if (wait) {
                fr = futureService.waitForFinalResponse(fr);
                auditTrailService.generic("admin-code-envs-create").
                    with("envName", envName).
                    with("envLang", el.name()).emit();
                return new FutureOrResultResponse<>(fr.result);
            } else {
                auditTrailService.generic("admin-code-envs-create").
                    with("envName", envName).
                    with("envLang", el.name()).emit();
                return new FutureOrResultResponse<>(fr);
            }
        } catch (Exception e) {
            // The failure event carries the same env name and language as the success event. A
            // failure raised while waiting for the future also lands here.
            auditTrailService.failure("admin-code-envs-create", e).
                with("envName", envName).
                with("envLang", el.name()).
                emit();
            // Rethrowing keeps the original error for the caller after it has been audited.
            throw e;
        }
    }

    // ---------------------------------------------------------------------
    
    @AuditedCall({"msgType", "admin-code-envs-update", "envLang", "${envLang}", "envName", "${envName}"})
    @RequestMapping(value = "/{envLang}/{envName:.+}", method = RequestMethod.PUT)
    public void modify(HttpServletRequest req, HttpServletResponse resp, @PathVariable String envLang, @PathVariable String envName) throws Exception {
        EnvLang el = EnvLang.valueOf(envLang.toUpperCase());
        // Starts false and is set inside the transaction; it decides whether owner, usableByAll
        // and permissions from the body are applied.
        boolean canManagePermissions = false;
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            // UPDATE is enforced and fails the request when missing. MANAGE_USERS is only queried
            // with hasCodeEnvPrivilege, so lacking it leaves permission fields at their stored
            // values instead of failing.
            permissionsService.checkCodeEnvPrivileges(authCtx, el, envName, CodeEnvLevelPrivilegeType.UPDATE);
            canManagePermissions = permissionsService.hasCodeEnvPrivilege(authCtx, el, envName, CodeEnvLevelPrivilegeType.MANAGE_USERS);
        }

        logger.info("Updating " + envName + " of type " + el);
        switch (ApplicationConfigurator.getNodeType()) {
        case AUTOMATION:
            switch(el) {
            case PYTHON:
                // The body is read as the full UI shape, but only selected fields are copied from
                // it onto the stored env fetched next. The stored env is what gets saved.
                AutomationUIPythonEnv pythonEnv = getRequestBodyAs(req, AutomationUIPythonEnv.class);
                AutomationUIPythonEnv currentEnv = automationNodeCodeEnvsService.getPythonEnvForUI(envName, true);                
                modifyAutomationEnv(currentEnv, pythonEnv, authCtx, canManagePermissions);
                break;
            case R:
                AutomationUIREnv rEnv = getRequestBodyAs(req, AutomationUIREnv.class);
                AutomationUIREnv currentREnv = automationNodeCodeEnvsService.getREnvForUI(envName, true);
                modifyAutomationEnv(currentREnv, rEnv, authCtx, canManagePermissions);
                break;
            default:
                throw new Error("unreachable");
            }
            // The response is a fresh read of the env after saving, not an echo of the body, so it
            // shows what was actually kept.
            writeJSON(resp, automationNodeCodeEnvsService.getAutomationUIEnv(authCtx, el, envName));
            break;
        case DESIGN:
            switch(el) {
            case PYTHON:
                DesignUIPythonEnv pythonUIEnv = getRequestBodyAs(req, DesignUIPythonEnv.class);
                // Same pattern as on automation nodes, but design envs have no versions, so their
                // fields are copied directly onto the stored env and its desc.
                DesignUIPythonEnv currentPythonEnv = designNodeCodeEnvsService.getPythonEnvForUI(envName, true);
                modifyDesignEnv(currentPythonEnv, pythonUIEnv, authCtx, canManagePermissions);
                break;
            case R:
                DesignUIREnv rUIEnv = getRequestBodyAs(req, DesignUIREnv.class);
                DesignUIREnv currentREnv = designNodeCodeEnvsService.getREnvForUI(envName, true);
                modifyDesignEnv(currentREnv, rUIEnv, authCtx, canManagePermissions);
                break;
            default:
                throw new Error("unreachable");
            }
            writeJSON(resp, designNodeCodeEnvsService.getDesignUIEnv(authCtx, el, envName));
            break;
        default:
            throw new IllegalArgumentException("No code envs on nodes of type " + ApplicationConfigurator.getNodeType());
        }
    }

    /**
     * Copies fields shared by design Python and R envs from the request env onto the stored one,
     * without saving. Permission fields are copied only when allowed. Several top-level fields of
     * uiEnv, such as externalCondaEnvName, containerCacheBustingLocation and the dockerfile
     * fragments, are written into currentEnv.desc. The request therefore carries them at its top
     * level while storage keeps them in the descriptor. Any field not assigned here keeps its
     * stored value.
     */
    private <T extends AbstractEnvDesc> void modifyCommonDesignEnv(AbstractDesignUIEnv<T> currentEnv, AbstractDesignUIEnv<T> uiEnv, boolean mayUpdatePermissions) {
        if (mayUpdatePermissions) {
            // The owner is copied only when the stored env's language is PYTHON or R; for any
            // other language the stored owner stays as it was.
            if (currentEnv.envLang == EnvLang.PYTHON || currentEnv.envLang == EnvLang.R) {
            	currentEnv.desc.owner = uiEnv.desc.owner;
            }
            
            currentEnv.usableByAll = uiEnv.usableByAll;
            currentEnv.permissions = uiEnv.permissions;
        }
        
        // externalCondaEnvName is read from the top level of uiEnv, while envSettings below is
        // read from uiEnv.desc, so the two come from different places in the body.
        currentEnv.desc.externalCondaEnvName = uiEnv.externalCondaEnvName;
        currentEnv.specCondaEnvironment = uiEnv.specCondaEnvironment;
        currentEnv.specPackageList = uiEnv.specPackageList;
        
        // Container and Spark-on-Kubernetes settings are taken as whole values: an absent list in
        // the body replaces the stored one rather than being merged into it.
        currentEnv.rebuildDependentCodeStudioTemplates = uiEnv.rebuildDependentCodeStudioTemplates;
        currentEnv.desc.envSettings = uiEnv.desc.envSettings;
        currentEnv.allContainerConfs = uiEnv.allContainerConfs;
        currentEnv.containerConfs = uiEnv.containerConfs;
        currentEnv.allSparkKubernetesConfs = uiEnv.allSparkKubernetesConfs;
        currentEnv.sparkKubernetesConfs = uiEnv.sparkKubernetesConfs;

        currentEnv.desc.containerCacheBustingLocation = uiEnv.containerCacheBustingLocation;
        currentEnv.desc.dockerfileAtStart = uiEnv.dockerfileAtStart;
        currentEnv.desc.dockerfileBeforePackages = uiEnv.dockerfileBeforePackages;
        currentEnv.desc.dockerfileAfterCondaPackages = uiEnv.dockerfileAfterCondaPackages;
        currentEnv.desc.dockerfileAfterPackages = uiEnv.dockerfileAfterPackages;
        currentEnv.desc.dockerfileAtEnd = uiEnv.dockerfileAtEnd;
    }
    
    /**
     * After the common fields, the R descriptor flags are copied and the env is saved through the
     * design service under its stored language and name, not the path values.
     */
    private void modifyDesignEnv(DesignUIREnv currentEnv, DesignUIREnv uiEnv, AuthCtx authCtx, boolean mayUpdatePermissions) throws IOException {
        modifyCommonDesignEnv(currentEnv, uiEnv, mayUpdatePermissions);
        
        currentEnv.desc.installCorePackages = uiEnv.desc.installCorePackages;
        currentEnv.desc.installJupyterSupport = uiEnv.desc.installJupyterSupport;
        currentEnv.desc.yarnRBin = uiEnv.desc.yarnRBin;
        
        designNodeCodeEnvsService.saveEnvForUI(authCtx, currentEnv.envLang, currentEnv.envName, currentEnv, true);       
    }
    
    /**
     * The Python variant copies more than the R one: the reference-spec flag, the core package
     * set, resource settings and predefined container hooks. The hooks move from the top level of
     * uiEnv into desc.
     */
    private void modifyDesignEnv(DesignUIPythonEnv currentEnv, DesignUIPythonEnv uiEnv, AuthCtx authCtx, boolean mayUpdatePermissions) throws IOException {
        modifyCommonDesignEnv(currentEnv, uiEnv, mayUpdatePermissions);
        
        currentEnv.desc.useReferenceSpec = uiEnv.desc.useReferenceSpec;
        currentEnv.desc.installCorePackages = uiEnv.desc.installCorePackages;
        currentEnv.desc.corePackagesSet = uiEnv.desc.corePackagesSet;
        currentEnv.desc.installJupyterSupport = uiEnv.desc.installJupyterSupport;
        currentEnv.desc.yarnPythonBin = uiEnv.desc.yarnPythonBin;
        
        currentEnv.desc.dockerImageResources = uiEnv.desc.dockerImageResources;  
        currentEnv.desc.updateResourcesApiNode = uiEnv.desc.updateResourcesApiNode;
        currentEnv.resourcesInitScript = uiEnv.resourcesInitScript;
        currentEnv.desc.predefinedContainerHooks = uiEnv.predefinedContainerHooks;
        
        designNodeCodeEnvsService.saveEnvForUI(authCtx, currentEnv.envLang, currentEnv.envName, currentEnv, true);       
    }
    
    /**
     * Applies the common fields, then per-version fields through the R overload of
     * modifyAutomationEnvVersion, then saves. If version matching throws, the save is never
     * reached, so the in-memory changes made so far are discarded.
     */
    private void modifyAutomationEnv(
            AutomationUIREnv currentEnv,
            AutomationUIREnv uiEnv,
            AuthCtx authCtx,
            boolean mayUpdatePermissions) throws Exception {
        
        modifyAutomationEnvCommons(currentEnv, uiEnv, mayUpdatePermissions);
        modifyAutomationEnvVersions(currentEnv, uiEnv, this::modifyAutomationEnvVersion);
        
        automationNodeCodeEnvsService.saveEnvForUI(authCtx, currentEnv.envLang, currentEnv.envName, currentEnv, true);
    }
    
    /**
     * Same order as the R variant. Here the method reference resolves to the Python overload
     * through the BiConsumer's type parameter.
     */
    private void modifyAutomationEnv(
            AutomationUIPythonEnv currentEnv,
            AutomationUIPythonEnv uiEnv,
            AuthCtx authCtx,
            boolean mayUpdatePermissions) throws Exception {
        
        modifyAutomationEnvCommons(currentEnv, uiEnv, mayUpdatePermissions);
        modifyAutomationEnvVersions(currentEnv, uiEnv, this::modifyAutomationEnvVersion);
        
        automationNodeCodeEnvsService.saveEnvForUI(authCtx, currentEnv.envLang, currentEnv.envName, currentEnv, true);
    }
    
    /**
     * Copies the settings shared by all automation code envs from the UI env to the current env.
     * Owner and permissions are only copied when mayUpdatePermissions is set.
     */
    private <T extends AbstractAutomationUIEnvVersion<?>> void modifyAutomationEnvCommons(
            AutomationUIEnv<T> currentEnv, 
            AutomationUIEnv<T> uiEnv,
            boolean mayUpdatePermissions) {
        // Unlike design envs, automation env settings sit on the env itself rather than inside a
        // desc, and per-version fields are handled separately.
        currentEnv.envSettings = uiEnv.envSettings;
        
        currentEnv.allContainerConfs = uiEnv.allContainerConfs;
        currentEnv.containerConfs = uiEnv.containerConfs;
        currentEnv.allSparkKubernetesConfs = uiEnv.allSparkKubernetesConfs;
        currentEnv.sparkKubernetesConfs = uiEnv.sparkKubernetesConfs;
        currentEnv.rebuildDependentCodeStudioTemplates = uiEnv.rebuildDependentCodeStudioTemplates;
        
        if (mayUpdatePermissions) {
            currentEnv.owner = uiEnv.owner;
            currentEnv.usableByAll = uiEnv.usableByAll;
            currentEnv.permissions = uiEnv.permissions;
        }
     }

    /**
     * Copies the conda env name and the R install flags into the version's descriptor. Spec and
     * dockerfile fields are already handled by the loop in modifyAutomationEnvVersions.
     */
    private void modifyAutomationEnvVersion(AutomationUIREnvVersion currentVersion, AutomationUIREnvVersion uiVersion) {
        currentVersion.desc.externalCondaEnvName = uiVersion.desc.externalCondaEnvName;
        
        currentVersion.desc.installCorePackages = uiVersion.desc.installCorePackages;
        currentVersion.desc.installJupyterSupport = uiVersion.desc.installJupyterSupport;
        currentVersion.desc.yarnRBin = uiVersion.desc.yarnRBin;
    }

    /**
     * Same as the R variant plus the reference-spec flag, core package set and resource settings.
     * resourcesInitScript and predefinedContainerHooks sit on the version itself, not on its desc.
     */
    private void modifyAutomationEnvVersion(AutomationUIPythonEnvVersion currentVersion, AutomationUIPythonEnvVersion uiVersion) {
        currentVersion.desc.externalCondaEnvName = uiVersion.desc.externalCondaEnvName;
        
        currentVersion.desc.useReferenceSpec = uiVersion.desc.useReferenceSpec;
        currentVersion.desc.installCorePackages = uiVersion.desc.installCorePackages;
        currentVersion.desc.corePackagesSet = uiVersion.desc.corePackagesSet;
        currentVersion.desc.installJupyterSupport = uiVersion.desc.installJupyterSupport;
        currentVersion.desc.yarnPythonBin = uiVersion.desc.yarnPythonBin;
        currentVersion.desc.dockerImageResources = uiVersion.desc.dockerImageResources;
        currentVersion.desc.updateResourcesApiNode = uiVersion.desc.updateResourcesApiNode;
        currentVersion.resourcesInitScript = uiVersion.resourcesInitScript;
        currentVersion.predefinedContainerHooks = uiVersion.predefinedContainerHooks;
    }

    /**
     * Pairs each stored version with the request's version under the same key and applies the
     * request's fields to it. The keys are "current" for currentVersion, "no" for noVersion, and
     * the versionId of every entry in versions.
     */
    private <TVersion extends AbstractAutomationUIEnvVersion<?>> void modifyAutomationEnvVersions(
        AutomationUIEnv<TVersion> currentEnv,
        AutomationUIEnv<TVersion> uiEnv,
        BiConsumer<TVersion, TVersion> modifyVersionConsumer) {
     
        // Both maps use the same keying, so one lookup per stored version finds its counterpart in
        // the request.
        Map<String, TVersion> currentVersions = Maps.newHashMap();
        Map<String, TVersion> uiVersions = Maps.newHashMap();
        
        if (currentEnv.currentVersion != null) {
            currentVersions.put("current", currentEnv.currentVersion);
        }
        if (currentEnv.noVersion != null) {
            currentVersions.put("no", currentEnv.noVersion);
        }
        // A listed version whose versionId equals a key already present, including "current" or
        // "no", replaces that entry, because a HashMap keeps the last value put for a key.
        if (currentEnv.versions != null) {
            for (TVersion version : currentEnv.versions) {
                currentVersions.put(version.versionId, version);
            }
        }

        if (uiEnv.currentVersion != null) {
            uiVersions.put("current", uiEnv.currentVersion);
        }
        if (uiEnv.noVersion != null) {
            uiVersions.put("no", uiEnv.noVersion);
        }
        if (uiEnv.versions != null) {
            for (TVersion version : uiEnv.versions) {
                uiVersions.put(version.versionId, version);
            }
        }
        
        // Every version named in the request must exist on the stored env. Example: stored holds
        // current, v1 and v2, and the request holds v1 and v3. v3 is unknown, so the exception is
        // thrown before any version is touched.
        if (!currentVersions.keySet().containsAll(uiVersions.keySet())) {
            throw new IllegalArgumentException("Trying to update non existing code env versions");
        }
        
        // Now, update each version
        for (Map.Entry<String, TVersion> currentVersionWithId : currentVersions.entrySet()) {
            TVersion currentVersion = currentVersionWithId.getValue();
            // Stored versions the request leaves out are skipped with a warning. A request naming
            // only v1 updates v1 and leaves current and v2 as stored.
            TVersion envVersion = uiVersions.get(currentVersionWithId.getKey());
            if (envVersion == null) {
                // no spec defined for this version
                logger.warn("Trying to update a version with empty, skipping");
                continue;
            }
            
            // Save spec to abstract version
        	currentVersion.specCondaEnvironment = envVersion.specCondaEnvironment;
        	currentVersion.specPackageList = envVersion.specPackageList;
            
        	currentVersion.containerCacheBustingLocation = envVersion.containerCacheBustingLocation;
        	currentVersion.dockerfileAtStart = envVersion.dockerfileAtStart;
        	currentVersion.dockerfileBeforePackages = envVersion.dockerfileBeforePackages;
        	currentVersion.dockerfileAfterCondaPackages = envVersion.dockerfileAfterCondaPackages;
        	currentVersion.dockerfileAfterPackages = envVersion.dockerfileAfterPackages;
        	currentVersion.dockerfileAtEnd = envVersion.dockerfileAtEnd;
            // The consumer is one of the modifyAutomationEnvVersion overloads, supplied by the
            // caller to match the env's language.
            modifyVersionConsumer.accept(currentVersion, envVersion);

        }
    }

    // ---------------------------------------------------------------------

    @AuditedCall({"msgType", "admin-code-envs-from-preset", "preset", "${preset}"})
    @RequestMapping(value ="/from-python-preset/{preset}", method = RequestMethod.POST)
    public @ResponseBody FutureOrResultResponse<CodeEnvFromPresetResult> addFromPreset(
            HttpServletRequest req, HttpServletResponse resp, @PathVariable String preset,
            @RequestParam(defaultValue = "true") boolean allowUpdate,
            @RequestParam(required = false) StandardPythonInterpreter interpreter,
            @RequestParam(required = false) String prefix,
            @RequestParam(required = false, defaultValue = "true") boolean wait) throws Exception {
        final AuthCtx authCtx;

        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            // Preset creation needs only the general create privilege, like the other creation
            // handlers.
            permissionsService.checkCreateCodeEnvPrivilege(authCtx);
        }

        // Preset creation is handled only on design nodes; automation nodes get the same
        // IllegalArgumentException as unknown node types.
        switch (ApplicationConfigurator.getNodeType()) {
        case DESIGN:
            // A fresh spec with DESIGN_MANAGED deployment is handed to the service together with
            // the preset name, allowUpdate (default true), and the optional interpreter and
            // prefix. No request body is read.
            DesignNewPythonEnvSpec spec = new DesignNewPythonEnvSpec();
            spec.deploymentMode = CodeEnvDeploymentMode.DESIGN_MANAGED;
            FutureResponse<CodeEnvFromPresetResult> fr = designNodeCodeEnvsService.handlePythonCodeEnvFromPreset(authCtx, spec, preset, allowUpdate, interpreter, prefix);
            if (wait) {
                fr = futureService.waitForFinalResponse(fr);
                return new FutureOrResultResponse<>(fr.result);
            } else {
                return new FutureOrResultResponse<>(fr);
            }
            
        default:
            throw new IllegalArgumentException("Not available for nodes of type " + ApplicationConfigurator.getNodeType());
        }
    }

    // ---------------------------------------------------------------------

    @AuditedCall({"msgType", "admin-code-envs-update", "envLang", "${envLang}", "envName", "${envName}"})
    @RequestMapping(value = "/{envLang}/{envName}/packages", method = RequestMethod.POST)
    public @ResponseBody FutureOrResultResponse<EnvUpdateResult> updatePackages(HttpServletRequest req, HttpServletResponse resp, 
                                                                                @PathVariable String envLang, @PathVariable String envName,
                                                                                @RequestParam(defaultValue = "false") boolean forceRebuildEnv,
                                                                                @RequestParam(required=false) String versionToUpdate,
                                                                                @RequestParam(required = false, defaultValue = "true") boolean wait) throws Exception {
        EnvLang el = EnvLang.valueOf(envLang.toUpperCase());
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            
            permissionsService.checkCodeEnvPrivileges(authCtx, el, envName, CodeEnvLevelPrivilegeType.UPDATE);
        }
        
        logger.info("Updating packages of " + envName + " of type " + el);
        // forceRebuildEnv defaults to false; the settings object is built before dispatch because
        // both node types use it.
        CodeEnvUpdateSettings updateSettings = new CodeEnvUpdateSettings();
        updateSettings.forceRebuildEnv = forceRebuildEnv;
        
        FutureResponse<EnvUpdateResult> fr;
        switch (ApplicationConfigurator.getNodeType()) {
        case AUTOMATION:
            // versionToUpdate is applied only on automation nodes, and may be null when the
            // parameter is absent.
            updateSettings.versionToUpdate = versionToUpdate;
            fr = automationNodeCodeEnvsService.startUpdateEnvAccordingToSpec(authCtx, el, envName, updateSettings, null, true);
            break;
        case DESIGN:
            // On design nodes the parameter is ignored; a warning is logged only when it is
            // non-blank, so an empty value passes silently.
            if (StringUtils.isNotBlank(versionToUpdate)) {
                logger.warn("Ignoring version to update");
            }
            // The trailing null and true arguments are the same as for the automation call above.
            fr = designNodeCodeEnvsService.startUpdateEnvAccordingToSpec(authCtx, el, envName, updateSettings, null, true);
            break;
        default:
            throw new IllegalArgumentException("No code envs on nodes of type " + ApplicationConfigurator.getNodeType());
        }
        
        if (wait) {
            fr = futureService.waitForFinalResponse(fr);
            return new FutureOrResultResponse<>(fr.result);
        } else {
            return new FutureOrResultResponse<>(fr);
        }
    }
    
    @AuditedCall({"msgType", "admin-code-envs-update", "envLang", "${envLang}", "envName", "${envName}"})
    @RequestMapping(value = "/{envLang}/{envName}/images", method = RequestMethod.POST)
    public @ResponseBody FutureOrResultResponse<EnvImageRebuildResult> updateImages(HttpServletRequest req, HttpServletResponse resp, 
                                                                                @PathVariable String envLang, @PathVariable String envName,
                                                                                @RequestParam(required=false) String envVersion,
                                                                                @RequestParam(required = false, defaultValue = "true") boolean wait) throws Exception {
        EnvLang el = EnvLang.valueOf(envLang.toUpperCase());
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            // Rebuilding images requires admin rights, unlike the package update, which needs only
            // env-level UPDATE.
            permissionsService.checkAdmin(authCtx);
        }
        
        logger.info("Rebuild image packages of " + envName + " of type " + el);        
        FutureResponse<EnvImageRebuildResult> fr;
        switch (ApplicationConfigurator.getNodeType()) {
        case AUTOMATION:
            // envVersion is forwarded only on automation nodes; on design nodes it is dropped
            // without a warning.
            fr = automationNodeCodeEnvsService.startRebuildImage(authCtx, el, envName, envVersion);
            break;
        case DESIGN:
            fr = designNodeCodeEnvsService.startRebuildImage(authCtx, el, envName);
            break;
        default:
            throw new IllegalArgumentException("No code envs on nodes of type " + ApplicationConfigurator.getNodeType());
        }
        
        if (wait) {
            fr = futureService.waitForFinalResponse(fr);
            return new FutureOrResultResponse<>(fr.result);
        } else {
            return new FutureOrResultResponse<>(fr);
        }
    }

    // ---------------------------------------------------------------------

    @AuditedCall({"msgType", "admin-code-envs-update", "envLang", "${envLang}", "envName", "${envName}", "active", "${active}"})
    @RequestMapping(value = "/{envLang}/{envName}/jupyter", method = RequestMethod.POST)
    public @ResponseBody FutureOrResultResponse<EnvUpdateResult> setJupyterSupport(HttpServletRequest req, HttpServletResponse resp, 
                                                                               @PathVariable String envLang, @PathVariable String envName, 
                                                                               @RequestParam boolean active,
                                                                               @RequestParam(required = false, defaultValue = "true") boolean wait) throws Exception {
        EnvLang el = EnvLang.valueOf(envLang.toUpperCase());
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);

            permissionsService.checkCodeEnvPrivileges(authCtx, el, envName, CodeEnvLevelPrivilegeType.UPDATE);
        }    

        logger.info("Set jupyter support of " + envName + " of type " + el + " to " + active);        
        FutureResponse<EnvUpdateResult> fr;
        switch (ApplicationConfigurator.getNodeType()) {
        case AUTOMATION:
            AutomationEnvRootDef env = automationNodeCodeEnvsService.getEnvRootDef(el, envName);
            // Versioned automation envs are rejected before any future starts; other automation
            // deployment modes proceed. Design nodes have no such check here.
            if (env.deploymentMode == CodeEnvDeploymentMode.AUTOMATION_VERSIONED) {
                throw new IllegalArgumentException("Cannot alter jupyter support for versioned envs");
            }
            
            // active picks install or removal; the trailing null is passed the same way for both.
            if (active) {
                fr = automationNodeCodeEnvsService.startInstallJupyterSupport(authCtx, el, envName, null);
            } else {
                fr = automationNodeCodeEnvsService.startRemoveJupyterSupport(authCtx, el, envName, null);
            }
            
            break;
        case DESIGN:
            if (active) {
                fr = designNodeCodeEnvsService.startInstallJupyterSupport(authCtx, el, envName);
            } else {
                fr = designNodeCodeEnvsService.startRemoveJupyterSupport(authCtx, el, envName);
            }
            break;
        default:
            throw new IllegalArgumentException("No code envs on nodes of type " + ApplicationConfigurator.getNodeType());
        }
        
        if (wait) {
            fr = futureService.waitForFinalResponse(fr);
            return new FutureOrResultResponse<>(fr.result);
        } else {
            return new FutureOrResultResponse<>(fr);
        }
    }

    // ---------------------------------------------------------------------       
    
    @AuditedCall({"msgType", "admin-code-envs-usages"})
    @RequestMapping(value = "/usages", method = RequestMethod.GET)
    public void getAllUsages(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            // The context lives only inside the transaction because it is needed only for the
            // admin check.
            AuthCtx authCtx = authService.getTicketOrKey(req);
            
            permissionsService.checkAdmin(authCtx);
        }
        
        logger.info("Get all code env usages");     
        // A null reference asks for usages of every env, whereas getUsages passes one specific
        // language and name.
        writeJSON(resp, codeEnvUsagesService.listUsages(null));        
    }
    
    @AuditedCall({"msgType", "admin-code-envs-usages", "envLang", "${envLang}", "envName", "${envName}"})
    @RequestMapping(value = "/{envLang}/{envName}/usages", method = RequestMethod.GET)
    public void getUsages(HttpServletRequest req, HttpServletResponse resp, 
                          @PathVariable String envLang, @PathVariable String envName) throws Exception {
        EnvLang el = EnvLang.valueOf(envLang.toUpperCase());
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }
        
        logger.info("Get usages of " + envName + " of type " + el);
        // The path pair is wrapped in a UsedCodeEnvRef so usages of just this env are listed.
        writeJSON(resp, codeEnvUsagesService.listUsages(new UsedCodeEnvRef(el, envName)));
    }
    
    /**
     * JSON body of getEnvVersion. lang, name and projectKey are always set from the path. bundleId
     * is set only on automation nodes, and version only when the env is versioned and a bundle
     * link resolves; otherwise they stay null.
     */
    public static class FullCodeEnvRef {
        public EnvLang lang;
        public String name;
        public String version;
        public String projectKey;
        public String bundleId;
    }
    
    @AuditedCall({"msgType", "admin-code-envs-version", "envLang", "${envLang}", "envName", "${envName}", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/{envLang}/{envName}/{projectKey}/version", method = RequestMethod.GET)
    public void getEnvVersion(HttpServletRequest req, HttpServletResponse resp, 
                          @PathVariable String envLang, @PathVariable String envName, @PathVariable String projectKey) throws Exception {
        EnvLang el = EnvLang.valueOf(envLang.toUpperCase());
        // Unlike the other handlers, the whole lookup, including writing the response, runs inside
        // the read transaction.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        
            logger.info("Get env version of " + envName + " of type " + el + " for " + projectKey);
            FullCodeEnvRef ret = new FullCodeEnvRef();
            ret.name = envName;
            ret.lang = el;
            ret.projectKey = projectKey;
            
            if (ApplicationConfigurator.getNodeType() == ApplicationConfigurator.DSSNodeType.AUTOMATION) {
                String bundleId = null;
                // bundleId stays null when the project has no active bundle; it is then written as
                // null in the response.
                if (CommonBundleUtils.hasActiveBundle(projectKey)) {
                    bundleId = CommonBundleUtils.getActiveBundleId(projectKey);
                }
                ret.bundleId = bundleId;
            
                AutomationEnvRootDef env = automationNodeCodeEnvsService.getEnvRootDef(el, envName);
                // Example: on an automation node, a versioned env "e" for project "P" with active
                // bundle "b1" gets its version from the named link for (e, P, b1). If that link is
                // null, version stays null and the reference is still written.
                if (env.deploymentMode == CodeEnvDeploymentMode.AUTOMATION_VERSIONED) {
                    if (StringUtils.isNotBlank(bundleId)) {
                        EnvVersionRef versionRef = AutomationNodeManagedEnvUtils.getNamedBundleLink(el, envName, projectKey, bundleId);
                        if (versionRef != null) {
                            ret.version = versionRef.envVersion;
                        }
                    }
                }
            }
            
            writeJSON(resp, ret);
        }
    }    
    
    // ---------------------------------------------------------------------    
    
    @AuditedCall({"msgType", "admin-code-envs-log", "envLang", "${envLang}", "envName", "${envName}"})
    @RequestMapping(value = "/{envLang}/{envName}/logs", method = RequestMethod.GET)
    public void listLogs(HttpServletRequest req, HttpServletResponse resp,
                          @PathVariable String envLang, @PathVariable String envName) throws Exception {

        // Parsed before authentication, as in the other handlers, so a malformed language fails
        // first.
        EnvLang el = EnvLang.valueOf(envLang.toUpperCase());
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            // Listing logs requires admin rights rather than an env-level privilege.
            permissionsService.checkAdmin(authCtx);
        }

        switch (ApplicationConfigurator.getNodeType()) {
        case AUTOMATION:
            writeJSON(resp, automationNodeCodeEnvsService.listLogs(el, envName));
            break;
        case DESIGN:
            writeJSON(resp, designNodeCodeEnvsService.listLogs(el, envName));
            break;
        default:
            throw new IllegalArgumentException("No code envs on nodes of type " + ApplicationConfigurator.getNodeType());
        }
    }

    
    @AuditedCall({"msgType", "admin-code-envs-log", "envLang", "${envLang}", "envName", "${envName}"})
    @RequestMapping(value = "/{envLang}/{envName}/logs/{logName:.+}", method = RequestMethod.GET)
    public void getLog(HttpServletRequest req, HttpServletResponse resp, 
                          @PathVariable String envLang, @PathVariable String envName, @PathVariable String logName) throws Exception {
        // The .+ pattern on logName in the mapping keeps dots in log file names, so a name with an
        // extension arrives whole.
        EnvLang el = EnvLang.valueOf(envLang.toUpperCase());
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }

        File log;
        switch (ApplicationConfigurator.getNodeType()) {
        case AUTOMATION:
            log = automationNodeCodeEnvsService.getLogFile(el, envName, logName);
            break;
        case DESIGN:
            log = designNodeCodeEnvsService.getLogFile(el, envName, logName);
            break;
        default:
            throw new IllegalArgumentException("No code envs on nodes of type " + ApplicationConfigurator.getNodeType());
        }
        // A null file means no log by that name. An IOException is thrown rather than an empty
        // response being written.
        if (log == null) {
            throw new IOException("No log " + logName);
        }
        // The log is sent as plain text whatever its contents.
        writeFile(resp, log, "text/plain");
    }
    
    /**
     * A single logger with a fixed name, shared by every handler for its info and warning
     * messages.
     */
    private static final Logger logger = Logger.getLogger("dip.public.code-envs");
}
