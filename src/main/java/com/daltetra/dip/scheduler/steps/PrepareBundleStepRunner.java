/*
 * Runs a scenario step that exports the scenario's project as a bundle and can then publish that
 * bundle on the Deployer. run works out the bundle id in three stages: a default built from the
 * project key, or the configured id with project variables substituted, then optionally altered so
 * it differs from the project's existing bundle ids. It then starts the export inside a read
 * transaction and waits for the future's final response. Once the export is attempted, a
 * MadeBundle report item records its timing and outcome and is registered in the jobs database
 * whether it succeeds or throws. Only after a successful export, and when asked, does
 * publishOnDeployer push the zip through the local or remote Deployer and record a separate
 * PublishedBundle item the same way.
 */
package com.daltetra.dip.scheduler.steps;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.custom.PluginUsagesInspector;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.deployer.common.datamodel.actual.PublishedPackageInfo;
import com.daltetra.dip.deployer.projectdeployer.published.PublishedProjectsService;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.nodeclients.ProjectDeployerClientProxyUser;
import com.daltetra.dip.projects.importexport.CommonBundleUtils;
import com.daltetra.dip.projects.importexport.DesignBundlesService;
import com.daltetra.dip.projects.importexport.ExportedProject;
import com.daltetra.dip.projects.importexport.ProjectBundleExporter;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.reports.ReportTargetItem;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ReadWriteJobsInternalDB;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.StringTransmogrifier;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrSubstitutor;
import org.springframework.beans.factory.annotation.Autowired;

public class PrepareBundleStepRunner implements StepRunner {


	/**
	 * Settings of one step; bundleId may contain variable references, and a blank one means the
	 * project key plus "-bundle".
	 */
	public static class PrepareBundleStepParams implements StepParams {
		public String bundleId;
		/**
		 * When true, run changes the resolved id so it does not clash with any bundle id listed
		 * for the project.
		 */
		public boolean transmogrify;
		/**
		 * If not blank, this scenario variable receives the final bundle id, and only after the
		 * export has succeeded.
		 */
		public String targetVariable;
		
		/**
		 * A blank value means the design project key is also used as the published project key.
		 */
		public String publishedProjectKey;
		public boolean publishOnDeployer;
		
		/**
		 * Expanded with project variables (unresolved references allowed) and trimmed before being
		 * stored in the export's user info.
		 */
		@Nullable String releaseNotes;
	}
	
	/**
	 * Binds the step type "prepare_bundle" to its params class and builds a runner from a step's
	 * stored params.
	 */
	public static final StepMeta META = new StepMeta() {
        @Override
        public String getType() {
            return "prepare_bundle";
        }

        @Override
        public Class<? extends StepParams> paramsClass() {
            return PrepareBundleStepParams.class;
        }

        @Override
        public StepRunner buildRunner(Scenario scenario, Step step) {
            return new PrepareBundleStepRunner(scenario, step, step.getParamsAs(PrepareBundleStepParams.class));
        }

        // Uses the raw bundleId without substitution, e.g. "v1" gives "Make bundle for v1" and a
        // blank id gives just "Make bundle".
        public String buildName(Step step) {
            PrepareBundleStepParams params = step.getParamsAs(PrepareBundleStepParams.class);
            String name = "Make bundle";
            if (StringUtils.isNotBlank(params.bundleId)) {
                name += " for " + params.bundleId;
            }
            return name;
        }

        // There is no blank check here, so a null bundleId yields "bundle null".
        public String buildId(Step step) {
            PrepareBundleStepParams params = step.getParamsAs(PrepareBundleStepParams.class);
            return "bundle " + params.bundleId;
        }

        // Returns null for every step.
        public UnavailableStepInfo checkStepForDeletedPluginComponents(Scenario sc, Step s, PluginUsagesInspector pluginUsagesInspector) {
            return null;
        }
	};
	
	private final PrepareBundleStepParams params;
	private final Step step;
	private final Scenario scenario;
	
	/**
	 * These fields are filled by Spring, not by the constructor, so the runner must be wired
	 * before run is called.
	 */
	@Autowired private DesignBundlesService bundlesServices;
	@Autowired private VariablesService variablesService;
	@Autowired private ReadWriteJobsInternalDB jobsDatabaseService;
	@Autowired private FutureService futureService;
	@Autowired private TransactionService transactionService;
	
	public PrepareBundleStepRunner(Scenario scenario, Step step, PrepareBundleStepParams params) {
		this.scenario = scenario;
		this.step = step;
		this.params = params;
	}
	
	/**
	 * Publishes the zip that the export step left on disk, timing the attempt in its own report
	 * item, which is always registered at the end, even on failure.
	 */
	private void publishOnDeployer(String designProjectKey, String bundleId, StepRun stepRun)  throws IOException, UnauthorizedException {
	    // For example, design key "PROJ" with no published key publishes under "PROJ".
	    String publishedProjectKey = StringUtils.isBlank(params.publishedProjectKey) ? designProjectKey : params.publishedProjectKey;
	    ReportItem.PublishedBundle publishedItem = new ReportItem.PublishedBundle(new ReportTargetItem.BundleItem(publishedProjectKey, bundleId)).withBundleId(bundleId);
        publishedItem.withStart(DateTime.now().getMillis());
        try {
            logger.info("Publishing new bundle on Deployer");
            GeneralSettingsDAO.GeneralSettings gs = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
            GeneralSettingsDAO.DeployerRef ref = gs.deployerClientSettings.getRef();
            // For project "PROJ" and bundle "v1" this names a file dss-bundle-PROJ-v1.zip under
            // prepared_bundles, PROJ and v1.
            File bundleFile = ApplicationConfigurator.getFile("prepared_bundles", designProjectKey, bundleId, String.format("dss-bundle-%s-%s.zip", designProjectKey, bundleId));
            PublishedPackageInfo bundleInfo;
            AuthCtx user = stepRun.getScenarioRun().getRunAsUser();
            // The Deployer mode from general settings picks the route: DISABLED and any unknown
            // mode throw, LOCAL calls the in-process service, REMOTE goes through a client.
            switch (ref.mode) {
                case DISABLED:
                    throw ErrorContext.iae("Deployer support is disabled");
                case LOCAL:
                    // try-with-resources closes the file stream even if publishing throws.
                    try (InputStream is = new FileInputStream(bundleFile)) {
                        bundleInfo = SpringUtils.getBean(PublishedProjectsService.class).publishBundleFromStream_NT_Check(user, publishedProjectKey, is);
                    }
                    break;
                case REMOTE:
                    // The client acts as the scenario's run-as user and is closed when the block
                    // exits.
                    try (ProjectDeployerClientProxyUser client = new ProjectDeployerClientProxyUser(ref, stepRun.getScenarioRun().getRunAsUser())) {
                        bundleInfo = client.publishBundle(publishedProjectKey, bundleFile);
                    }
                    break;
                default:
                    throw ErrorContext.iaef("Invalid mode for Project Deployer: %s", ref.mode);
            }
            // Reached only after either branch has assigned bundleInfo, so the published state is
            // written only for a completed publish.
            bundlesServices.writePublishedBundleState(bundleInfo, designProjectKey, publishedProjectKey, bundleId, user);
            publishedItem.withEnd(DateTime.now().getMillis()).withOutcome(ReportItem.Outcome.SUCCESS);
            logger.info("Done publishing on Deployer");
        } catch (Throwable ex) {
            publishedItem.withEnd(DateTime.now().getMillis()).withOutcome(ReportItem.Outcome.FAILED);
            throw ex;
        } finally {
            // The event is keyed by the design project and bundle id, not the published project
            // key.
            jobsDatabaseService.tryRegisterFlowObjectEvent(new AnyLoc(designProjectKey, bundleId), null, null,
                                                                  stepRun.getScenarioRun(), stepRun, publishedItem);
        }
	    
	}
	
	@Override
	public void run(StepRun stepRun, ReportItem.StepDone reportItem) throws Exception {
		logger.info("Start step " + step.name);
		
		String projectKey = stepRun.getScenarioRun().getScenario().getProjectKey();
		String bundleId = params.bundleId;
		
		VariablesContext variablesContext = variablesService.getForProject(projectKey);
		if (StringUtils.isBlank(bundleId)) {
			bundleId = projectKey + "-bundle"; // Do it here for transmogrify
		} else {
			// StrSubstitutor replaces ${name} references and leaves unknown ones as they are; with
			// ver=3, "${ver}-b" becomes "3-b".
			StrSubstitutor substitutor = new StrSubstitutor(variablesContext.getAllVariables());
			logger.info("Raw bundle id " + bundleId);
			bundleId = substitutor.replace(bundleId);
			logger.info("Replaced bundle id " + bundleId);
		}
		
		// Every bundle of the project holds its id, whatever its state. The new id is made distinct
		// from them.
		if (params.transmogrify) {
			// The transmogrifier is seeded with every listed bundle id, so the id it returns
			// avoids all of them.
			StringTransmogrifier transmogrifier = new StringTransmogrifier("");
			for (CommonBundleUtils.BundleInfoBase bundleInfo : bundlesServices.listAvailable(projectKey).bundles) {
				transmogrifier.addAlreadyTransmogrified(bundleInfo.bundleId);
			}
			bundleId = transmogrifier.transmogrify(bundleId);
			logger.info("Transmogrified bundle id " + bundleId);
		}
		// The report target is created only after the id is final, so the recorded id matches the
		// bundle actually produced.
		ReportTargetItem.BundleItem targetItem = new ReportTargetItem.BundleItem(projectKey, bundleId);
		ReportItem.MadeBundle bundleItem = new ReportItem.MadeBundle(targetItem).withBundleId(bundleId);
		
		bundleItem.withStart(DateTime.now().getMillis());
		try {
			ExportedProject.ExportUserInfo userInfo = new ExportedProject.ExportUserInfo();
			if (StringUtils.isNotBlank(params.releaseNotes)) {
				userInfo.releaseNotes = variablesContext.expandAllowUnresolved(params.releaseNotes).trim();
				logger.info("Expanded variables in release notes");
			}
			FutureResponse<ProjectBundleExporter.BundleExportReport> fr;
			// The read transaction covers only the start of the export; it is closed before the
			// long wait below.
			try(Transaction t = transactionService.beginRead()) {
			    fr = bundlesServices.startExportBundle_NT(projectKey, bundleId, DKUApp.getInstallId(), DKUApp.getNodeId(),
			                                                  ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().studioExternalUrl,
			                                                  userInfo, true, stepRun.getScenarioRun().getRunAsUser());
			}
			// Blocks until the export future finishes; a null result only skips the log line.
			fr = futureService.waitForFinalResponse(fr);
			if (fr.result != null) {
				logger.info("Bundle report : " + fr.result);
			}
			
			bundleItem.withEnd(DateTime.now().getMillis()).withOutcome(ReportItem.Outcome.SUCCESS);
			// The variable is set only after the outcome is SUCCESS, so a failed export leaves it
			// untouched.
			if (StringUtils.isNotBlank(params.targetVariable)) {
				logger.info("Setting variable " +  params.targetVariable + " to new bundle id: " + bundleId);
				stepRun.getScenarioRun().getVariables().addProperty(params.targetVariable, bundleId);
			}
		} catch (Throwable ex) {
			bundleItem.withEnd(DateTime.now().getMillis()).withOutcome(ReportItem.Outcome.FAILED);
			throw ex;
		} finally {
			jobsDatabaseService.tryRegisterFlowObjectEvent(new AnyLoc(projectKey, bundleId), null, null,
					stepRun.getScenarioRun(), stepRun, bundleItem);
		}
		
		// Failures rethrow before this point, so publishing happens only after the export item is
		// already registered as successful.
		if (params.publishOnDeployer && bundleItem.outcome == ReportItem.Outcome.SUCCESS) {
		    publishOnDeployer(projectKey, bundleId, stepRun);
		}
		
		logger.info("Done step " + step.name);
		
	}
	private static DKULogger logger = DKULogger.getLogger("dip.scenario.prepare_bundle");
}
