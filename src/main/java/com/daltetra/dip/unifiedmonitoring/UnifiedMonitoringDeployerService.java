/*
 * Builds this node's monitoring views from its published projects and from the API endpoints the
 * API service deployments service lists, along with their pushed activity.
 * listMonitoredProjectDeployments reads the published projects in one read transaction and matches
 * each to the local project of the same key. Once that transaction is closed, it fills in scenario
 * outcomes and model status through the automation computation service. The endpoint methods copy
 * each queryable endpoint into a DeployerMonitoredApiEndpoint and attach activity points looked up
 * by a deploymentId.endpointId. prefix. getPrometheusMetrics renders the project deployments as
 * four gauge families.
 */
package com.daltetra.dip.unifiedmonitoring;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.deployer.apideployer.deployments.APIServiceDeploymentsService;
import com.daltetra.dip.deployer.apideployer.monitoring.ApiEndpointActivityMonitoringService;
import com.daltetra.dip.deployer.apideployer.monitoring.ApiEndpointActivityMonitoringService.MetricPoint;
import com.daltetra.dip.deployer.projectdeployer.published.PublishedProjectsService;
import com.daltetra.dip.projects.importexport.AutomationBundlesService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.unifiedmonitoring.apiendpoint.AbstractMonitoredApiEndpoint;
import com.daltetra.dip.unifiedmonitoring.apiendpoint.AbstractMonitoredApiEndpoint.DeployerMonitoredApiEndpoint;
import com.daltetra.dip.unifiedmonitoring.payloads.EndpointIdentifier;
import com.daltetra.dip.unifiedmonitoring.project.AbstractMonitoredProjectDeployment;
import com.daltetra.dip.unifiedmonitoring.project.AbstractMonitoredProjectDeployment.LocalMonitoredProjectDeployment;
import com.daltetra.dip.utils.JSON;

/**
 * The deployer-wide monitoring, computed from what this node holds: the projects published on its project
 * deployer ({@code config/project-deployer/published-projects/}) that the caller owns (all for an admin), each
 * with the project of this node of the same key when one runs one of its bundles. This node has no API deployer:
 * it monitors no API endpoint.
 */
@Service
public class UnifiedMonitoringDeployerService {
    @Autowired private TransactionService transactionService;
    @Autowired private ProjectsService projectsService;
    @Autowired private AutomationBundlesService automationBundlesService;
    /**
     * Computes the scenario outcomes and model status of a deployed project; it is only called
     * after the read transaction has closed.
     */
    @Autowired private UnifiedMonitoringAutomationComputationService computationService;
    @Autowired private APIServiceDeploymentsService apiServiceDeploymentsService;
    @Autowired private ApiEndpointActivityMonitoringService activityMonitoringService;

    /**
     * Lists the published projects visible to the caller, each as a
     * LocalMonitoredProjectDeployment; the deployment fields, scenarios and modelStatus are filled
     * only for those whose local project runs one of their bundles.
     */
    public List<AbstractMonitoredProjectDeployment> listMonitoredProjectDeployments(AuthCtx user) throws Exception {
        List<PublishedProjectsService.PublishedProject> published = new ArrayList<>();
        List<LocalMonitoredProjectDeployment> ret = new ArrayList<>();
        // Listing and reading the published projects, and looking up the local project and its
        // active bundle, all happen under one read transaction; the heavier status computations
        // below are kept out of it.
        try (Transaction t = transactionService.beginRead()) {
            for (String name : t.listJsonNames("project-deployer/published-projects")) {
                PublishedProjectsService.PublishedProject pp = t.readObjectUnsafe("project-deployer/published-projects/" + name + ".json",
                        PublishedProjectsService.PublishedProject.class);
                // Entries that read as null are skipped; a non-admin sees only projects whose
                // owner equals its associated user, so a project with no owner is visible to
                // admins only.
                if (pp != null && (user.isAdmin() || (pp.owner != null && pp.owner.equals(user.getAssociatedDSSUser())))) published.add(pp);
            }
            for (PublishedProjectsService.PublishedProject pp : published) {
                LocalMonitoredProjectDeployment d = new LocalMonitoredProjectDeployment();
                d.publishedProjectKey = pp.id;
                // lastPublishedOn starts at 0 and keeps the latest publishedOn: bundles published
                // at 100 and 250 give 250, and a project with no bundle keeps 0.
                pp.packages.forEach(b -> {
                    d.bundleIds.add(b.id);
                    d.lastPublishedOn = Math.max(d.lastPublishedOn, b.publishedOn);
                });
                // The active bundle is only requested when a local project with the published key
                // exists; otherwise active stays null and the project counts as not deployed.
                SerializedProject.ActiveBundleState active = projectsService.getOrNullUnsafe(pp.id) == null ? null
                        : automationBundlesService.getActiveBundleStateOrNull(pp.id);
                // Deployed requires the local active bundle to be one of the published bundles: a
                // local project of the same key running b3 while only b1 and b2 are published is
                // reported as not deployed.
                if (active != null && d.bundleIds.contains(active.bundleId)) {
                    d.deployed = true;
                    d.nodeId = ApplicationConfigurator.getNodeId();
                    // For key SALES on node n1 the deployment id is SALES-on-n1.
                    d.deploymentId = pp.id + "-on-" + d.nodeId;
                    d.deployedProjectKey = pp.id;
                    d.activeBundleId = active.bundleId;
                }
                ret.add(d);
            }
        }
        // Second pass, outside the transaction: only deployed entries have a deployedProjectKey to
        // compute scenarios and model status for.
        for (LocalMonitoredProjectDeployment d : ret) {
            if (!d.deployed) continue;
            d.scenarios = computationService.getScenariosRun(d.deployedProjectKey).monitoring;
            d.modelStatus = computationService.getProjectModelStatus(d.deployedProjectKey).status;
        }
        // Copied into a new list so the method can return
        // List<AbstractMonitoredProjectDeployment>, to which a
        // List<LocalMonitoredProjectDeployment> is not assignable.
        return new ArrayList<>(ret);
    }

    public List<AbstractMonitoredApiEndpoint> listMonitoredApiEndpoints(AuthCtx user, boolean removeDuplicatedExternalEndpoints) throws Exception {
        List<AbstractMonitoredApiEndpoint> ret = new ArrayList<>();
        for (APIServiceDeploymentsService.QueryableEndpoint q : apiServiceDeploymentsService.listEndpointsQueryableThroughDeployer_Check(user)) {
            // Round-trips through JSON, so every field of the queryable endpoint that shares its
            // name with a field of DeployerMonitoredApiEndpoint is copied across.
            DeployerMonitoredApiEndpoint e = JSON.parse(JSON.json(q), DeployerMonitoredApiEndpoint.class);
            // The service id has a different name on the source, so the JSON copy leaves it unset
            // and it is assigned here.
            e.serviceId = q.publishedServiceId;
            ret.add(e);
        }
        return ret;
    }

    /** The monitored endpoints (those to filter on, all when none is given), each with its activity. */
    public List<AbstractMonitoredApiEndpoint> listMonitoredApiEndpointWithActivityMetrics(AuthCtx user, List<EndpointIdentifier> endpointsToFilterOn,
            boolean removeDuplicatedExternalEndpoints) throws Exception {
        List<AbstractMonitoredApiEndpoint> ret = new ArrayList<>();
        for (AbstractMonitoredApiEndpoint e : listMonitoredApiEndpoints(user, removeDuplicatedExternalEndpoints)) {
            // A null or empty filter keeps every endpoint; otherwise an endpoint is kept only when
            // some identifier matches both its deploymentId and its endpointId.
            if (endpointsToFilterOn != null && !endpointsToFilterOn.isEmpty() && endpointsToFilterOn.stream()
                    .noneMatch(f -> e.deploymentId.equals(f.deploymentId) && e.endpointId.equals(f.endpointId))) continue;
            ((DeployerMonitoredApiEndpoint) e).activityMetrics = getActivityMetrics(e.deploymentId, e.endpointId);
            ret.add(e);
        }
        return ret;
    }

    /** The activity of a monitored endpoint, by metric; fails as not found for an endpoint the caller may not query. */
    public Map<String, List<MetricPoint>> getActivityMetrics_Check(AuthCtx user, EndpointIdentifier endpoint) throws Exception {
        // The access check runs before any metric is read, so a caller without access gets the
        // check's failure and no data.
        apiServiceDeploymentsService.getEndpointQueryableThroughDeployer_Check(user, endpoint.deploymentId, endpoint.endpointId);
        return getActivityMetrics(endpoint.deploymentId, endpoint.endpointId);
    }

    private Map<String, List<MetricPoint>> getActivityMetrics(String deploymentId, String endpointId) throws SQLException {
        // Activity is stored under names of the form deploymentId.endpointId.metric; with
        // deployment d1 and endpoint e1 the prefix is d1.e1. and a metric named d1.e1.calls is
        // returned under calls.
        String prefix = deploymentId + "." + endpointId + ".";
        Map<String, List<MetricPoint>> ret = new LinkedHashMap<>();
        // The LinkedHashMap keeps the metrics in the order the activity service returns them.
        activityMonitoringService.getActivityMetrics_NT(prefix, 0).forEach((metric, points) -> ret.put(metric.substring(prefix.length()), points));
        return ret;
    }

    /**
     * The project deployments' monitoring in the Prometheus text format, of the published projects whose key
     * contains {@code name} (all when empty): bundles published, whether deployed, model status (0 EMPTY, 1 OK,
     * 2 WARNING, 3 ERROR) and the outcomes of the scenarios' latest runs.
     */
    public String getPrometheusMetrics(AuthCtx user, String name) throws Exception {
        // Each metric family is built in its own buffer behind its HELP and TYPE header, so all
        // lines of one family stay together when the buffers are joined at the end.
        StringBuilder bundles = new StringBuilder("# HELP dip_project_deployment_bundles Bundles published in the project\n# TYPE dip_project_deployment_bundles gauge\n");
        StringBuilder deployed = new StringBuilder("# HELP dip_project_deployment_deployed Whether the project runs one of its bundles\n# TYPE dip_project_deployment_deployed gauge\n");
        StringBuilder models = new StringBuilder("# HELP dip_project_deployment_model_status Worst model status (0 EMPTY, 1 OK, 2 WARNING, 3 ERROR)\n# TYPE dip_project_deployment_model_status gauge\n");
        StringBuilder scenarios = new StringBuilder("# HELP dip_project_deployment_scenario_outcomes Scenarios by outcome of their latest run\n# TYPE dip_project_deployment_scenario_outcomes gauge\n");
        for (AbstractMonitoredProjectDeployment d : listMonitoredProjectDeployments(user)) {
            // A project whose key does not contain the name is left out of every family.
            if (!d.publishedProjectKey.contains(name)) continue;
            String labels = "published_project=\"" + d.publishedProjectKey + "\"";
            // Two bundles for project P give the line
            // dip_project_deployment_bundles{published_project="P"} 2.
            bundles.append("dip_project_deployment_bundles{").append(labels).append("} ").append(d.bundleIds.size()).append('\n');
            deployed.append("dip_project_deployment_deployed{").append(labels).append("} ").append(d.deployed ? 1 : 0).append('\n');
            // A project that is not deployed stops after its bundles and deployed rows: it has no
            // deployment, bundle, model status or scenario outcomes to report.
            if (!(d instanceof LocalMonitoredProjectDeployment l) || !l.deployed) continue;
            String dl = labels + ",deployment=\"" + l.deploymentId + "\",bundle=\"" + l.activeBundleId + "\"";
            // The value is the ordinal of the model status, so the 0 to 3 mapping in the header
            // holds only while CheckOutcome declares EMPTY, OK, WARNING and ERROR in that order.
            models.append("dip_project_deployment_model_status{").append(dl).append("} ").append(l.modelStatus.ordinal()).append('\n');
            // Writes one row per outcome in the scenario monitoring's counts, with the outcome
            // added as a label.
            l.scenarios.outcomeCounts.forEach((outcome, n) -> scenarios.append("dip_project_deployment_scenario_outcomes{").append(dl)
                    .append(",outcome=\"").append(outcome).append("\"} ").append(n).append('\n'));
        }
        // The output order is bundles, then deployed, then model status, then scenario outcomes.
        return bundles.append(deployed).append(models).append(scenarios).toString();
    }
}
