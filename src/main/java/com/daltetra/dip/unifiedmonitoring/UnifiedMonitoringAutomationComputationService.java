/*
 * Computes a project's monitoring data on every call, without caching. Each public method first
 * lists its items (saved models, evaluation stores or scenarios) inside a read transaction from
 * TransactionService, closes the transaction, and then works on the list. getProjectModelStatus
 * calls getOrComputeModelStatus once for each saved model that has an active version and folds the
 * results with worst. getScenariosRun asks the jobs database for each scenario's latest run and
 * latest finished run.
 */
package com.daltetra.dip.unifiedmonitoring;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.mec.AbstractModelEvaluation;
import com.daltetra.dip.mec.FullModelEvaluationId;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.mec.ModelEvaluationStoresCRUDService;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.scheduler.scenarios.ScenarioRun;
import com.daltetra.dip.server.services.ReadOnlyJobsInternalDB;
import com.daltetra.dip.server.services.ScenariosService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.dataquality.AbstractCheckReport;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.unifiedmonitoring.project.ProjectModelStatus;
import com.daltetra.dip.unifiedmonitoring.project.ProjectScenarioRunsDTO;

/**
 * What the monitoring of a project shows, computed from what this node holds: the status of its models (from the
 * evaluation stores that evaluated them and the checks run on their evaluations), and its scenario runs.
 */
@Service
public class UnifiedMonitoringAutomationComputationService {
    @Autowired private TransactionService transactionService;
    @Autowired private SavedModelsDAO savedModelsDAO;
    @Autowired private ModelEvaluationStoresCRUDService mesCRUDService;
    @Autowired private ScenariosService scenariosService;
    @Autowired private ReadOnlyJobsInternalDB jobsInternalDB;

    /** The status of the active version of each saved model of the project. */
    public ProjectModelStatus getProjectModelStatus(String projectKey) throws Exception {
        List<SavedModel> sms;
        // The transaction spans only the listing; everything that follows runs after it has
        // closed.
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            sms = savedModelsDAO.listUnsafe(projectKey);
        }
        ProjectModelStatus ret = new ProjectModelStatus();
        ret.projectKey = projectKey;
        for (SavedModel sm : sms) {
            // A model with no active version appears neither in models nor in the project status.
            if (sm.activeVersion == null) continue;
            // Passing a null filter counts every evaluation store of the project. The id is built
            // from the model's own projectKey.
            ModelStatus s = getOrComputeModelStatus(projectKey, FullModelId.forSavedModelVersion(sm.projectKey, sm.id, sm.activeVersion), null);
            ret.models.add(s);
            // A single model with a worse outcome lowers the whole project's status.
            ret.status = ret.status.worst(s.status);
        }
        return ret;
    }

    /**
     * The status of the model: per evaluation store of the project (those named, when some are) with an evaluation
     * of it, the latest such evaluation and the outcome of its last checks.
     */
    public ModelStatus getOrComputeModelStatus(String projectKey, FullModelId fmi, List<String> mesToFilterOn) throws Exception {
        List<ModelEvaluationStore> stores;
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            stores = mesCRUDService.listUnsafe(projectKey);
        }
        ModelStatus ret = new ModelStatus();
        ret.fullModelId = fmi.toString();
        // These fields come from fmi. The projectKey argument is used only to list stores and
        // evaluations.
        ret.projectKey = fmi.getProjectKey();
        ret.savedModelId = fmi.getSavedModelID();
        ret.versionId = fmi.getSavedModelVersionID();
        ret.computedOn = System.currentTimeMillis();
        for (ModelEvaluationStore mes : stores) {
            // A null or empty filter keeps every store. A filter of ["a"] keeps store a and skips
            // store b.
            if (mesToFilterOn != null && !mesToFilterOn.isEmpty() && !mesToFilterOn.contains(mes.id)) continue;
            AbstractModelEvaluation latest = null;
            // Keeps the last matching evaluation in list order and never compares created.
            // "Latest" therefore depends on the order that listEvaluations returns.
            for (AbstractModelEvaluation me : mesCRUDService.listEvaluations(projectKey, mes.id)) {
                if (ret.fullModelId.equals(me.modelRef)) latest = me;
            }
            // A store that never evaluated this model adds no entry and leaves the status
            // unchanged.
            if (latest == null) continue;
            ModelStatus.EvaluationStoreStatus s = new ModelStatus.EvaluationStoreStatus();
            s.mesId = mes.id;
            s.mesName = mes.name;
            s.evaluationId = latest.ref.evaluationId;
            s.evaluationDate = latest.created;
            s.metrics = latest.metrics;
            FullModelEvaluationId fmeId = latest.ref.toFullId();
            // Without a checks report the store's outcome stays EMPTY, the value that the overall
            // status also starts from.
            if (fmeId.checkEvaluationFileExists(ModelEvaluationStoresCRUDService.CHECKS_REPORT_FILE)) {
                s.outcome = fmeId.parseEvaluationFile(ModelEvaluationStoresCRUDService.CHECKS_REPORT_FILE, AbstractCheckReport.MetricsCheckReport.class).outcome;
            }
            ret.evaluationStores.add(s);
            ret.status = ret.status.worst(s.outcome);
        }
        return ret;
    }

    /** The project's latest scenario run, and the outcomes of each scenario's latest finished run. */
    public ProjectScenarioRunsDTO getScenariosRun(String projectKey) throws Exception {
        List<Scenario> scenarios;
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            scenarios = scenariosService.listUnsafe(projectKey);
        }
        ProjectScenarioRunsDTO ret = new ProjectScenarioRunsDTO();
        ret.projectKey = projectKey;
        // An empty scenario list leaves latestRun null and adds no outcomes.
        ret.monitoring.hasScenarios = !scenarios.isEmpty();
        List<ScenarioRun> latest = new ArrayList<>();
        for (Scenario s : scenarios) {
            // The OR makes the flag true as soon as any scenario is active.
            ret.monitoring.hasActiveScenarios |= s.active;
            // Fetches the single most recent run, which may still be in progress; the call below
            // with true fetches only the latest finished one.
            List<ScenarioRun> runs = jobsInternalDB.getLastScenarioRuns(projectKey, s.id, 1);
            if (!runs.isEmpty()) latest.add(runs.get(0));
            List<ScenarioRun> finished = jobsInternalDB.getLastScenarioRuns(projectKey, s.id, 1, true);
            if (!finished.isEmpty()) ret.monitoring.addScenarioOutcome(finished.get(0));
        }
        // Picks the run with the greatest start, so starts of 100 and 250 give the 250 run. When
        // starts tie, the earlier scenario's run wins, and the result is null when no scenario has
        // run.
        ret.latestRun = latest.stream().max((a, b) -> Long.compare(a.start, b.start)).orElse(null);
        return ret;
    }
}
