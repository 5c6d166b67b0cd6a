/*
 * Runs a scenario step that builds a deployable package of one of the project's API services and
 * can then publish it on the API Deployer. run rejects a blank service id and loads the service
 * and project in a read transaction. It resolves the package id (blank to empty, variables
 * substituted, optionally made distinct from existing package names) and the published service id,
 * then creates the package directory, starts generation and waits for its final response. A
 * MadeLambdaPackage report item is always registered once packaging starts. A failure marks both
 * that item and the step's report item FAILED. Only a successful package is published, which
 * records a PublishedLambdaService item, and the step item is set to SUCCESS only at the very end.
 */
package com.daltetra.dip.scheduler.steps;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.custom.PluginUsagesInspector;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.deployer.apideployer.published.PublishedAPIServicesService;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.lambda.mgmt.LambdaServicesDAO;
import com.daltetra.dip.lambda.mgmt.PackagesMgmtServiceImpl;
import com.daltetra.dip.lambda.mgmt.PackagesService;
import com.daltetra.dip.nodeclients.APIDeployerClientProxyUser;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.reports.ReportTargetItem;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.ReadWriteJobsInternalDB;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.StringTransmogrifier;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.lambda.model.studioconfig.LambdaService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrSubstitutor;
import org.springframework.beans.factory.annotation.Autowired;

public class PrepareLambdaPackageStepRunner implements StepRunner {
    /**
     * Settings of one step; serviceId is required, and packageId and publishedServiceId may
     * contain variable references.
     */
    public static class PrepareLambdaPackageStepParams implements StepParams {
        public String serviceId;
        public String packageId;
        /**
         * When true, the package id is altered so it differs from the names of the service's
         * existing package entries.
         */
        public boolean transmogrify;
        /**
         * If not blank, this scenario variable receives the final package id after packaging
         * succeeds.
         */
        public String targetVariable;
        /**
         * Expanded with project variables and trimmed, then set on the loaded service before
         * packaging.
         */
        @Nullable public String releaseNotes;
        
        public boolean publishToAPIDeployer;
        /**
         * A blank value means the package is published under the source serviceId.
         */
        public String publishedServiceId;
    }
    
    /**
     * Binds the step type "prepare_lambda_package" to its params class and builds a runner from a
     * step's stored params.
     */
    public static final StepMeta META = new StepMeta() {
        @Override
        public String getType() {
            return "prepare_lambda_package";
        }

        @Override
        public Class<? extends StepParams> paramsClass() {
            return PrepareLambdaPackageStepParams.class;
        }

        @Override
        public StepRunner buildRunner(Scenario scenario, Step step) {
            return new PrepareLambdaPackageStepRunner(scenario, step, step.getParamsAs(PrepareLambdaPackageStepParams.class));
        }

        // Uses the raw serviceId, e.g. "scoring" gives "Make package for scoring" and a blank id
        // gives just "Make package".
        public String buildName(Step step) {
            PrepareLambdaPackageStepParams params = step.getParamsAs(PrepareLambdaPackageStepParams.class);
            String name = "Make package";
            if (StringUtils.isNotBlank(params.serviceId)) {
                name += " for " + params.serviceId;
            }
            return name;
        }

        // There is no blank check here, so a null serviceId yields "package null".
        public String buildId(Step step) {
            PrepareLambdaPackageStepParams params = step.getParamsAs(PrepareLambdaPackageStepParams.class);
            return "package " + params.serviceId;
        }

        public UnavailableStepInfo checkStepForDeletedPluginComponents(Scenario sc, Step step, PluginUsagesInspector pluginUsagesInspector) {
            return null;
        }
    };
    
    
    private final PrepareLambdaPackageStepParams params;
    private final Step step;
    private final Scenario scenario;
    
    /**
     * These fields are filled by Spring, not by the constructor, so the runner must be wired
     * before run is called.
     */
    @Autowired private PackagesMgmtServiceImpl packagesMgmtService;
    @Autowired private PackagesService packagesService;
    @Autowired private VariablesService variablesService;
    @Autowired private LambdaServicesDAO lambdaServicesDAO;
    @Autowired private ProjectsService projectsService;
    @Autowired private ReadWriteJobsInternalDB jobsDatabaseService;
    @Autowired private FutureService futureService;
    @Autowired private TransactionService transactionService;
    
    public PrepareLambdaPackageStepRunner(Scenario scenario, Step step, PrepareLambdaPackageStepParams params) {
        this.scenario = scenario;
        this.step = step;
        this.params = params;
    }
    
    /**
     * Sends the package.zip produced by run to the API Deployer, timing the attempt in its own
     * report item, which is always registered at the end.
     */
    private void publishOnDeployer(String serviceId, String packageId, String projectKey, StepRun stepRun, String publishedServiceId)
            throws IOException, UnauthorizedException {
        // The report target carries a null project key and the published service id, not the
        // source one.
        ReportItem.PublishedLambdaService publishedItem = new ReportItem.PublishedLambdaService(new ReportTargetItem.LambdaServiceItem(null, publishedServiceId)).withPackageId(packageId);
        publishedItem.withStart(DateTime.now().getMillis());
        try {
            logger.info("Publishing new version on Deployer");
            // For project "P", service "svc" and package "v2" this names package.zip under
            // apinode-packages, P, svc and v2.
            File pckFile = ApplicationConfigurator.getFile("apinode-packages", projectKey, serviceId, packageId, "package.zip");
            
            GeneralSettingsDAO.GeneralSettings gs = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
            GeneralSettingsDAO.DeployerRef ref = gs.deployerClientSettings.getRef();
            
            // DISABLED throws. LOCAL streams the file to the in-process service, and REMOTE
            // uploads it through a client acting as the run-as user.
            switch (ref.mode) {
                case DISABLED:
                    throw ErrorContext.iae("Deployer support is disabled");
                case LOCAL:
                    try (InputStream is = new FileInputStream(pckFile)) {
                        SpringUtils.getBean(PublishedAPIServicesService.class).publishVersionFromStream_NT_Check(publishedServiceId, is, stepRun.getScenarioRun().getRunAsUser());
                    }
                    break;
                case REMOTE:
                    try (APIDeployerClientProxyUser client = new APIDeployerClientProxyUser(ref, stepRun.getScenarioRun().getRunAsUser())) {
                        // Unlike the local call, the remote call also passes the package id.
                        client.publishVersion(publishedServiceId, packageId, pckFile);
                    }
                    break;
            }
            publishedItem.withEnd(DateTime.now().getMillis()).withOutcome(ReportItem.Outcome.SUCCESS);
            logger.info("Done publishing on Deployer");
        } catch (Throwable ex) {
            // Catching Throwable marks the item FAILED for every kind of error, and the rethrow
            // still lets the declared exceptions propagate.
            publishedItem.withEnd(DateTime.now().getMillis()).withOutcome(ReportItem.Outcome.FAILED);
            throw ex;
        } finally {
            // The event is keyed by the design project and the source service id, even when
            // publishing under another id.
            jobsDatabaseService.tryRegisterFlowObjectEvent(new AnyLoc(projectKey, serviceId), null, null,
                    stepRun.getScenarioRun(), stepRun, publishedItem);
        }
        
    }
    
    @Override
    public void run(final StepRun stepRun, ReportItem.StepDone stepReportItem) throws Exception {
        logger.info("Start step " + step.name);
        // Variables come from the scenario's project, and one substitutor built from them is
        // reused for both the package id and the published service id.
        VariablesContext variablesContext = variablesService.getForProject(scenario.getProjectKey());
        StrSubstitutor substitutor = new StrSubstitutor(variablesContext.getAllVariables());
        
        String serviceId = params.serviceId;
        // A blank service id fails before any lookup or report item, so nothing is registered for
        // it.
        if (StringUtils.isBlank(serviceId)) {
            throw new IllegalArgumentException("Cannot package undefined service");
        }
        
        String projectKey = stepRun.getScenarioRun().getScenario().getProjectKey();
        LambdaService service;
        SerializedProject project;
        // Both lookups share one read transaction, which is closed before any packaging work.
        try(Transaction t = transactionService.beginRead()) {
            service = lambdaServicesDAO.getMandatory(projectKey, serviceId);
            project = projectsService.getMandatory(projectKey);
        }
        
        String packageId = params.packageId;
        // A blank id becomes the empty string, so substitution and transmogrify always receive a
        // non-null value.
        if (StringUtils.isBlank(packageId)) {
            packageId = "";
        }
        logger.info("Raw packageId " + packageId);
        packageId = substitutor.replace(packageId);
        logger.info("Replaced packageId " + packageId);
        if (params.transmogrify) {
            StringTransmogrifier transmogrifier = new StringTransmogrifier("");
            // Existing package names are taken from the names of the files listed for the service,
            // and all of them are added so the new id avoids every one.
            for (File p : packagesService.list(projectKey, params.serviceId)) {
                transmogrifier.addAlreadyTransmogrified(p.getName());
            }
            packageId = transmogrifier.transmogrify(packageId);
            logger.info("Transmogrified packageId " + packageId);
        }
        
        String publishedServiceId = params.publishedServiceId;
        // For example, "${env}-svc" with env=prod becomes "prod-svc", while a blank value falls
        // back to serviceId.
        if (StringUtils.isNotBlank(publishedServiceId)) {
            logger.info("Raw new service Id " + publishedServiceId);
            publishedServiceId = substitutor.replace(publishedServiceId);
            logger.info("Replaced new service Id " + publishedServiceId);
        } else {
            publishedServiceId = serviceId;
        }
        
        if (StringUtils.isNotBlank(params.releaseNotes)) {
            // This changes the service object loaded above, which is the same object passed to
            // startGeneratingPackage.
            service.releaseNotes = variablesContext.expandAllowUnresolved(params.releaseNotes).trim();
            logger.info("Expanded variables in release notes");
        }
        
        ReportItem.MadeLambdaPackage packagedItem = new ReportItem.MadeLambdaPackage(new ReportTargetItem.LambdaServiceItem(projectKey, serviceId)).withPackageId(packageId);
        packagedItem.withStart(DateTime.now().getMillis());   
        try {
            // The destination directory is created under the final package id before generation
            // starts.
            File destdir = packagesService.mkdir(projectKey, serviceId, packageId);
            FutureResponse<InfoMessage.InfoMessages> fr;
            try(Transaction t = transactionService.beginRead()) {
                fr = packagesMgmtService.startGeneratingPackage(destdir, projectKey, service, project.permissions, stepRun.getScenarioRun().getRunAsUser(), false);
            }
            
            // Blocks until generation finishes; the report is logged whenever a result exists.
            fr = futureService.waitForFinalResponse(fr);
            if (fr.result != null) {
                logger.info("Packaging report : " + fr.result.report());
            }
            // Endpoint build failures are fatal messages of the report, not exceptions.
            if (fr.result == null || fr.result.anyFatal()) {
                // A null result puts the future's error, as JSON, into the message; otherwise the
                // packaging report is used.
                throw new IllegalStateException("Making package " + packageId + " failed: " + (fr.result == null ? JSON.json(fr.error) : fr.result.report()));
            }
           
            packagedItem.withEnd(DateTime.now().getMillis()).withOutcome(ReportItem.Outcome.SUCCESS);
            if (StringUtils.isNotBlank(params.targetVariable)) {
                logger.info("Setting variable " +  params.targetVariable + " to new version id: " + packageId);
                stepRun.getScenarioRun().getVariables().addProperty(params.targetVariable, packageId);
            }
        } catch (Throwable ex) {
            packagedItem.withEnd(DateTime.now().getMillis()).withOutcome(ReportItem.Outcome.FAILED);
            // The step's own report item is set FAILED as well as the package item, before the
            // rethrow.
            stepReportItem.withOutcome(ReportItem.Outcome.FAILED);
            throw ex;
        } finally {
            // Runs on success and failure alike, so every packaging attempt leaves an event for
            // the service.
            jobsDatabaseService.tryRegisterFlowObjectEvent(new AnyLoc(projectKey, serviceId), null, null,
                    stepRun.getScenarioRun(), stepRun, packagedItem);
        }
        
        // Failures rethrow above, so publishing runs only once the package item is registered as
        // successful.
        if (params.publishToAPIDeployer && packagedItem.outcome == ReportItem.Outcome.SUCCESS) {
            publishOnDeployer(serviceId, packageId, projectKey, stepRun, publishedServiceId);
        }
        
        logger.info("Done step " + step.name);
        // Reached only if packaging and any requested publishing did not throw; a publishing error
        // leaves this step item unset here.
        stepReportItem.withOutcome(ReportItem.Outcome.SUCCESS);
    }

    private static DKULogger logger = DKULogger.getLogger("dip.scenario.prepare_lambda_package");

}
