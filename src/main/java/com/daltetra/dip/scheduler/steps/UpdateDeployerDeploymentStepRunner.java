/*
 * Runs one scenario step that points a deployer deployment at a new published version and waits
 * for the resulting update to finish. The deployment id and version id are expanded from project
 * variables. Depending on the configured deployer mode, the step either drives the in-process
 * deployments service under internal transactions or calls a remote deployer through a closeable
 * client. In both modes it optionally checks governance, switches the version, triggers the sync
 * and turns the final report into warnings or a thrown error. The two concrete subclasses plug in
 * their own services, client and update calls, and the two StepMeta constants are what build them.
 * Every run's outcome goes into an ActivatedPublishedPackage report item, which is registered as a
 * flow event once the sync has started.
 */
package com.daltetra.dip.scheduler.steps;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.coremodel.InfoMessage.Severity;
import com.daltetra.dip.custom.PluginUsagesInspector;
import com.daltetra.dip.dao.GeneralSettingsDAO.DeployerRef;
import com.daltetra.dip.dao.GeneralSettingsDAO.GeneralSettings;
import com.daltetra.dip.deployer.apideployer.deployments.APIServiceDeploymentsService;
import com.daltetra.dip.deployer.apideployer.infra.ApiNodeInfrasService;
import com.daltetra.dip.deployer.common.DeployerCodes;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractInfraBasicInfo;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractPublishedItemBasicInfo;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeployment;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.deployer.common.deployments.AbstractDeploymentsService;
import com.daltetra.dip.deployer.common.engine.DeploymentReport;
import com.daltetra.dip.deployer.common.infra.AbstractInfrasService;
import com.daltetra.dip.deployer.projectdeployer.deployments.ProjectDeploymentsService;
import com.daltetra.dip.deployer.projectdeployer.infra.AutomationNodeInfrasService;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.gh.GovernIntegrationService;
import com.daltetra.dip.nodeclients.APIDeployerClientProxyUser;
import com.daltetra.dip.nodeclients.AbstractDeployerClientProxyUser;
import com.daltetra.dip.nodeclients.ProjectDeployerClientProxyUser;
import com.daltetra.dip.scheduler.reports.ReportItem.ActivatedPublishedPackage;
import com.daltetra.dip.scheduler.reports.ReportItem.Outcome;
import com.daltetra.dip.scheduler.reports.ReportItem.StepDone;
import com.daltetra.dip.scheduler.reports.ReportTargetItem.DeploymentItem;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.scheduler.steps.UpdateDeployerDeploymentStepRunner.UpdateDeployerDeploymentStepParams;
import com.daltetra.dip.scheduler.steps.UpdateDeployerDeploymentStepRunner.UpdateDeployerDeploymentStepParams.UpdateAPIDeploymentStepParams;
import com.daltetra.dip.scheduler.steps.UpdateDeployerDeploymentStepRunner.UpdateDeployerDeploymentStepParams.UpdateProjectDeploymentStepParams;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ReadWriteJobsInternalDB;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dip.warnings.WarningsContext;
import com.daltetra.dip.warnings.WarningsContext.WarningType;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;

import java.util.Collections;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

// Scenario step that switches a deployer deployment to a new version and waits for the update to complete
public abstract class UpdateDeployerDeploymentStepRunner<S extends AbstractDeploymentsService<? extends AbstractDeployment, ? extends AbstractPublishedItemBasicInfo, ? extends AbstractDeploymentInfra>, P extends UpdateDeployerDeploymentStepParams, U extends AbstractDeployerClientProxyUser> implements StepRunner {

    /**
     * Holds the raw step settings; both ids may contain variable references and are only expanded
     * in run, so they are not final values here.
     */
    abstract static class UpdateDeployerDeploymentStepParams implements StepParams  {
        String deploymentId;
        String newVersionId;

        static class UpdateAPIDeploymentStepParams extends UpdateDeployerDeploymentStepParams {
            /**
             * Defaults to false and is read in both the local and the remote update calls of the
             * API runner.
             */
            boolean isFullUpdate = false;
        }
        static class UpdateProjectDeploymentStepParams extends UpdateDeployerDeploymentStepParams {
        }
    }

    /**
     * Shared naming logic for both deployer types; it reads params through the base class so it
     * works for either params subclass.
     */
    private static abstract class META implements StepMeta {
        @Override
        public String buildName(Step step) {
            UpdateDeployerDeploymentStepParams params = step.getParamsAs(UpdateDeployerDeploymentStepParams.class);
            String name = "Update deployment";
            // A blank id leaves the bare label, e.g. "Update deployment", while id "d1" gives
            // "Update deployment d1".
            if (StringUtils.isNotBlank(params.deploymentId)) {
                name += " " + params.deploymentId;
            }
            return name;
        }

        @Override
        public String buildId(Step step) {
            UpdateDeployerDeploymentStepParams params = step.getParamsAs(UpdateDeployerDeploymentStepParams.class);
            // Built from the raw, unexpanded deploymentId, so a variable reference stays literal
            // in the id.
            return "deploy " + params.deploymentId;
        }

        @Override
        public UnavailableStepInfo checkStepForDeletedPluginComponents(Scenario sc, Step step, PluginUsagesInspector pluginUsagesInspector) {
            // Always returns null; these steps reference no plugin components to inspect.
            return null;
        }
    }

    /**
     * Step type "update_apideployer_deployment", deserialising its params as
     * UpdateAPIDeploymentStepParams.
     */
    public static final StepMeta API_DEPLOYER_META = new META() {
        @Override
        public Class<? extends StepParams> paramsClass() {
            return UpdateAPIDeploymentStepParams.class;
        }

        @Override
        public String getType() {
            return "update_apideployer_deployment";
        }

        @Override
        public StepRunner buildRunner(Scenario scenario, Step step) {
            return new UpdateApiDeployerDeploymentStepRunner(scenario, step, step.getParamsAs(UpdateAPIDeploymentStepParams.class));
        }
    };

    /**
     * Step type "update_projectdeployer_deployment", which has no parameters beyond the shared
     * ids.
     */
    public static final StepMeta PROJECT_DEPLOYER_META = new META() {
        @Override
        public Class<? extends StepParams> paramsClass() {
            return UpdateProjectDeploymentStepParams.class;
        }

        @Override
        public String getType() {
            return "update_projectdeployer_deployment";
        }

        @Override
        public StepRunner buildRunner(Scenario scenario, Step step) {
            return new UpdateProjectDeployerDeploymentStepRunner(scenario, step, step.getParamsAs(UpdateProjectDeploymentStepParams.class));
        }
    };

    private final Step step;
    private final Scenario scenario;
    protected final P params;
    /**
     * Either "api" or "project", passed in by the subclass constructors and copied onto the report
     * item.
     */
    private final String deployerType;

    @Autowired
    private VariablesService variablesService;

    @Autowired
    private FutureService futureService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private ReadWriteJobsInternalDB jobsDatabaseService;

    /**
     * Local-mode hook giving the deployments service that switchVersion and the sync run against.
     */
    abstract S getDeploymentsService();

    /**
     * Remote-mode hook; the returned client is closed by the try-with-resources in run.
     */
    abstract U getDeployerClient(GeneralSettings gs, AuthCtx authCtx);

    /**
     * Only used in local mode when governance checks are enabled, to read the target infra's light
     * status.
     */
    abstract AbstractInfrasService<? extends AbstractDeployment, ? extends AbstractPublishedItemBasicInfo, ? extends AbstractDeploymentInfra> getInfrasService();

    /**
     * Local-mode trigger of the sync; returns a future that run then waits on.
     */
    abstract FutureResponse<? extends DeploymentReport> callExecuteOneStep(AuthCtx authCtx, String deploymentId, S deploymentsService) throws Exception;

    /**
     * Remote-mode trigger of the sync through the deployer client.
     */
    abstract FutureResponse<? extends DeploymentReport> updateDeployment(U dac, String deploymentId) throws Exception;

    UpdateDeployerDeploymentStepRunner(Scenario scenario, Step step, P params, String deployerType) {
        this.scenario = scenario;
        this.step = step;
        this.params = params;
        this.deployerType = deployerType;
    }

    public static class UpdateApiDeployerDeploymentStepRunner extends UpdateDeployerDeploymentStepRunner<APIServiceDeploymentsService, UpdateAPIDeploymentStepParams, APIDeployerClientProxyUser> {

        UpdateApiDeployerDeploymentStepRunner(Scenario scenario, Step step, UpdateAPIDeploymentStepParams params) {
            super(scenario, step, params, "api");
        }

        @Override
        APIServiceDeploymentsService getDeploymentsService() {
            return SpringUtils.getBean(APIServiceDeploymentsService.class);
        }

        @Override
        APIDeployerClientProxyUser getDeployerClient(GeneralSettings gs, AuthCtx authCtx) {
            return new APIDeployerClientProxyUser(gs.deployerClientSettings.getRef(), authCtx);
        }

        @Override
        ApiNodeInfrasService getInfrasService() {
            return SpringUtils.getBean(ApiNodeInfrasService.class);
        }

        @Override
        public FutureResponse<? extends DeploymentReport> callExecuteOneStep(AuthCtx authCtx, String deploymentId, APIServiceDeploymentsService deploymentService) throws Exception {
            // Forwards the full-update flag so the local sync matches what the remote path sends.
            return deploymentService.executeOneStepSync_NT_Check(authCtx, deploymentId, params.isFullUpdate);
        }

        @Override
        FutureResponse<? extends DeploymentReport> updateDeployment(APIDeployerClientProxyUser dac, String deploymentId) throws Exception {
            // Same flag as the local path, so both modes behave alike.
            return dac.updateDeployment(deploymentId, params.isFullUpdate);
        }
    }

    public static class UpdateProjectDeployerDeploymentStepRunner extends UpdateDeployerDeploymentStepRunner<ProjectDeploymentsService, UpdateProjectDeploymentStepParams, ProjectDeployerClientProxyUser> {
        UpdateProjectDeployerDeploymentStepRunner(Scenario scenario, Step step, UpdateProjectDeploymentStepParams params) {
            super(scenario, step, params, "project");
        }

        @Override
        ProjectDeploymentsService getDeploymentsService() {
            return SpringUtils.getBean(ProjectDeploymentsService.class);
        }

        @Override
        ProjectDeployerClientProxyUser getDeployerClient(GeneralSettings gs, AuthCtx authCtx) {
            return new ProjectDeployerClientProxyUser(gs.deployerClientSettings.getRef(), authCtx);
        }

        @Override
        AutomationNodeInfrasService getInfrasService() {
            return SpringUtils.getBean(AutomationNodeInfrasService.class);
        }

        @Override
        public FutureResponse<? extends DeploymentReport> callExecuteOneStep(AuthCtx authCtx, String deploymentId, ProjectDeploymentsService deploymentsService) throws Exception {
            return deploymentsService.executeOneStepSync_NT_Check(authCtx, deploymentId);
        }

        @Override
        FutureResponse<? extends DeploymentReport> updateDeployment(ProjectDeployerClientProxyUser dac, String deploymentId) throws Exception {
            // The project deployer call takes no full-update flag.
            return dac.updateDeployment(deploymentId);
        }
    }

    @Override
    public void run(StepRun stepRun, StepDone stepReportItem) throws Exception {
        logger.infoV("Start step %s", step.name);

        // Both ids are expanded before anything else, so the logs, the report item and every
        // service call use the resolved values.
        VariablesContext variablesContext = variablesService.getForProject(scenario.getProjectKey());
        String deploymentId = variablesContext.expand(params.deploymentId);
        String newVersionId = variablesContext.expand(params.newVersionId);

        // Built before the try so the catch and finally blocks can always mark and record it, even
        // when setup fails.
        ActivatedPublishedPackage activatedItem = new ActivatedPublishedPackage(
                new DeploymentItem(deploymentId))
                .withPublishedPackageId(newVersionId).withDeployerType(deployerType);
        try {
            GeneralSettings gs = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
            DeployerRef ref = gs.deployerClientSettings.getRef();
            // Reads the deployer mode from general settings; DISABLED fails immediately with an
            // IllegalArgumentException-style error built by ErrorContext.
            switch (ref.mode) {
                case DISABLED:
                    throw ErrorContext.iae("Deployer support is disabled");
                case LOCAL:
                    S deploymentsService = getDeploymentsService();

                    // Governance is checked in local mode only when the integration is enabled;
                    // its error aborts the step before the version is switched.
                    if (GovernIntegrationService.enabledWithSanityChecksIfEnabled()) {
                        AbstractInfrasService<? extends AbstractDeployment, ? extends AbstractPublishedItemBasicInfo, ? extends AbstractDeploymentInfra> infrasService = getInfrasService();

                        AbstractDeployment deployment;
                        AbstractInfraBasicInfo infraBasicInfo;
                        // The read transaction covers only the loading of the deployment settings
                        // and the infra status; it is closed before the governance messages are
                        // fetched.
                        try (Transaction t = transactionService.beginRead()) {
                            deployment = deploymentsService.getSettingsMandatoryUnsafe_Check(deploymentId, stepRun.getScenarioRun().runAsUser);
                            infraBasicInfo = infrasService.getLightStatusUnsafe_Check(deployment.infraId, stepRun.getScenarioRun().runAsUser).infraBasicInfo;
                        }

                        InfoMessages localInfoMessages = deploymentsService.getGovernanceMessages_NT(infraBasicInfo, deployment.getPublishedItemId(), Collections.singletonList(newVersionId));
                        // Throws on a governance error; warnings are attached to the report item
                        // and later turn the outcome into WARNING.
                        addWarningsAndErrorsForGovernance(localInfoMessages, activatedItem);
                    }

                    // The version switch is committed as the scenario's run-as user, and the
                    // commit message names the deployment, version and scenario.
                    try (RWTransaction rwt = transactionService.beginWriteAsLoggedInUser(stepRun.getScenarioRun().runAsUser)) {
                        deploymentsService.switchVersion(deploymentId, newVersionId, stepRun.getScenarioRun().runAsUser);
                        rwt.commit("Updated deployment " + deploymentId + " to " + newVersionId + " from scenario " + stepRun.getScenarioRun().getScenario().id);
                    }
                    logger.info("Updated deployment definition, starting sync");

                    // Setting start here is what makes the finally block register the event, so
                    // the event is recorded only when the update was actually launched.
                    activatedItem.withStart(DateTime.now().getMillis());
                    FutureResponse<? extends DeploymentReport> resp = callExecuteOneStep(stepRun.getScenarioRun().runAsUser, deploymentId, deploymentsService);
                    logger.info("Waiting for update to complete");
                    // Blocks until the future reaches its final response, so the step finishes
                    // only after the sync does.
                    resp = futureService.waitForFinalResponse(resp);
                    logger.infoV("Update response: %s", JSON.prettyLog(resp));

                    // Throws if the report carries errors, which sends control to the catch block
                    // and marks the outcome FAILED.
                    addWarningsAndErrorsForDeployment(resp.result, activatedItem);

                    break;

                case REMOTE:
                    // The client is opened per run and closed when the block exits, including on
                    // exceptions.
                    try (U dac = getDeployerClient(gs, stepRun.getScenarioRun().runAsUser)) {

                        // Unlike the local path, the remote path always asks for the governance
                        // status, with no enabled check.
                        InfoMessages remoteInfoMessages = dac.getGovernanceStatus(deploymentId, newVersionId);
                        addWarningsAndErrorsForGovernance(remoteInfoMessages, activatedItem);

                        dac.switchVersion(deploymentId, newVersionId);
                        logger.info("Updated deployment definition, starting sync");

                        activatedItem.withStart(DateTime.now().getMillis());

                        // Reuses resp, declared in the LOCAL case; a switch block shares one
                        // scope, and resp is assigned here before it is read.
                        resp = updateDeployment(dac, deploymentId);
                        logger.info("Waiting for update to complete");
                        resp = futureService.waitForFinalResponse(resp);
                        logger.infoV("Update response: %s", JSON.prettyLog(resp));

                        addWarningsAndErrorsForDeployment(resp.result, activatedItem);
                    }

                    break;
            }

            // A warning from either governance or deployment makes the outcome WARNING instead of
            // SUCCESS.
            if (activatedItem.getWarnings()!=null && activatedItem.getWarnings().totalCount > 0) {
                activatedItem.withEnd(DateTime.now().getMillis()).withOutcome(Outcome.WARNING);
            } else {
                activatedItem.withEnd(DateTime.now().getMillis()).withOutcome(Outcome.SUCCESS);
            }

            logger.info("Done updating the deployment");
            logger.infoV("Done step %s", step.name);
        } catch (Throwable ex) {
            activatedItem.withEnd(DateTime.now().getMillis()).withOutcome(Outcome.FAILED);
            throw ex;
        } finally {
            // Skips registration when the failure came before the sync started, for example on a
            // disabled deployer, a governance error or a failed switch.
            if (activatedItem.start != 0) {
                jobsDatabaseService.tryRegisterFlowObjectEvent(new AnyLoc(scenario.getProjectKey(), deploymentId), null, null, stepRun.getScenarioRun(), stepRun, activatedItem);
            }
        }
    }

    private void addWarningsAndErrorsForDeployment(DeploymentReport deploymentReport, ActivatedPublishedPackage activatedItem) throws CodedException {
        // A non-null max severity takes precedence over the report's error flag: a max of WARNING
        // with error set still counts as no error, and the flag is used only when no severity is
        // known.
        final InfoMessage.Severity maxSeverity = deploymentReport.getMaxSeverity();
        boolean hasErrors;
        if (maxSeverity != null) {
            hasErrors = maxSeverity.equals(InfoMessage.Severity.ERROR);
        } else {
            hasErrors = deploymentReport.error;
        }
        if (hasErrors) {
            throw new CodedException(DeployerCodes.ERR_DEPLOYER_UNEXPECTED_ERROR, deploymentReport.report());
        }

        final WarningsContext localWarningsContext = new WarningsContext();
        // Only WARNING messages are kept; INFO entries are ignored, and errors were already
        // handled by the throw above.
        for (InfoMessage infoMessage : deploymentReport.messages) {
            if (Severity.WARNING.equals(infoMessage.severity)) {
                localWarningsContext.addWarning(WarningType.DEPLOYMENT_ISSUE, infoMessage.message, logger);
            }
        }

        if (localWarningsContext.getTotalCount() > 0) {
            // Warnings are attached only when at least one was found, so a clean report leaves the
            // item's warnings unchanged.
            activatedItem.withWarnings(localWarningsContext.getOutput());
        }
    }

    private void addWarningsAndErrorsForGovernance(InfoMessages governInfoMessages, ActivatedPublishedPackage activatedItem) throws CodedException {
        // Unlike the deployment check, only the error flag is consulted here; message severities
        // are never used to detect errors.
        if (governInfoMessages.error) {
            throw new CodedException(DeployerCodes.ERR_DEPLOYER_INVALID_GOVERNANCE_STATUS, governInfoMessages.report());
        }

        final WarningsContext localWarningsContext = new WarningsContext();
        // Same filtering as for deployment reports, but tagged GOVERNANCE_ISSUE so the two sources
        // stay distinguishable.
        for (InfoMessage infoMessage : governInfoMessages.messages) {
            if (Severity.WARNING.equals(infoMessage.severity)) {
                localWarningsContext.addWarning(WarningType.GOVERNANCE_ISSUE, infoMessage.message, logger);
            }
        }

        if (localWarningsContext.getTotalCount() > 0) {
            activatedItem.withWarnings(localWarningsContext.getOutput());
        }
    }

    /**
     * One static logger shared by both runner types, also passed to WarningsContext so each
     * warning is logged as it is added.
     */
    private static DKULogger logger = DKULogger.getLogger("dip.scenario.update_deployment");

}
