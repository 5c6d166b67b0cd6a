/*
 * Serves the public API's reads and writes of model evaluation stores. Store and evaluation
 * lookups go to the CRUD service, which reads the project transaction and the store folders. A
 * custom evaluation is built in memory and then written as the evaluation file in a new folder
 * named by store and evaluation id, which is what later listings find. A download checks its path
 * and the file before returning a call that streams the file only when run, so a bad request fails
 * before any response header is set.
 */
package com.daltetra.dip.mec;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;

/**
 * The evaluations of model evaluation stores as the public API reads and makes them: lists, custom evaluations
 * (metrics given by the caller) and the download of an evaluation's files.
 */
@Service
public class KernelsModelEvaluationStoresService {
    static DKULogger logger = DKULogger.getLogger("dku.mes.kernels");

    @Autowired private ModelEvaluationStoresCRUDService crudService;

    /** A metric of a custom evaluation: its code (as metrics name it), value, and whether greater is better. */
    public static class ModelCustomEvaluationMetricWithValue {
        /**
         * Must not be blank. Upper-cased, it keys the value in the evaluation's metrics map, so
         * "auc" and "AUC" land on the same key and the later one wins.
         */
        public String metricCode;
        public String description;
        public boolean greaterIsBetter = true;
        /**
         * May be null: the metric is then kept among the custom metrics but adds nothing to the
         * metrics map.
         */
        public Double value;
    }

    public List<ModelEvaluationStore> list(String projectKey) {
        return crudService.listUnsafe(projectKey);
    }

    public ModelEvaluationStore getMandatory(String projectKey, String id) {
        return crudService.getMandatory(projectKey, id);
    }

    public ModelEvaluationStore getMandatoryUnsafe(String projectKey, String id) {
        return crudService.getMandatoryUnsafe(projectKey, id);
    }

    public List<AbstractModelEvaluation> listEvaluations(ModelEvaluationStore mes) throws IOException {
        return crudService.listEvaluations(mes.projectKey, mes.id);
    }

    public AbstractModelEvaluation getEvaluation(ModelEvaluationStore mes, String evaluationId) throws IOException {
        return crudService.getEvaluation(mes, evaluationId);
    }

    /**
     * Makes an evaluation of the store from the caller's metrics and labels (with a new random id when none is
     * given); with a model, the evaluation refers to it and takes its prediction type when none is given.
     */
    public AbstractModelEvaluation createCustomModelEvaluation(AuthCtx authCtx, ModelEvaluationStore mes, String evaluationId, String name,
            List<ModelCustomEvaluationMetricWithValue> metrics, List<SimpleKeyValue> labels, PredictionMLTask.PredictionType predictionType,
            SavedModel sm, FullModelId fmi) throws IOException {
        // A null or blank id gets 8 random letters and digits, such as "a7Kx09Qz". A given id is
        // kept as it is and must pass the check below.
        String id = StringUtils.isBlank(evaluationId) ? RandomStringUtils.randomAlphanumeric(8) : evaluationId;
        // The id names a folder of the store, so only letters, digits and underscores pass:
        // "run-1" or "../x" is refused.
        if (!id.matches("[A-Za-z0-9_]+")) throw ErrorContext.iaef("Invalid evaluation id '%s': letters, digits and _ only", id);
        FullModelEvaluationId fullId = new FullModelEvaluationId(mes.projectKey, mes.id, id);
        // An existing folder counts as an existing evaluation even without the evaluation file, so
        // this method never writes into a folder that is already there.
        if (fullId.getMainFolder().exists()) throw ErrorContext.iaef("Evaluation %s already exists in %s.%s", id, mes.projectKey, mes.id);

        AbstractModelEvaluation me = new AbstractModelEvaluation();
        me.ref.projectKey = mes.projectKey;
        me.ref.mesId = mes.id;
        me.ref.evaluationId = id;
        // A blank name falls back to the id, and the user metadata gets the same name.
        me.name = StringUtils.defaultIfBlank(name, id);
        me.userMeta.name = me.name;
        me.evaluationType = "CUSTOM";
        me.created = System.currentTimeMillis();
        me.createdBy = authCtx.getIdentifier();
        if (labels != null) me.labels.addAll(labels);
        if (fmi != null) {
            me.modelRef = fmi.toString();
            // The model's type is read only when the caller gave none and the model's
            // train_info.json exists; a type the caller gave always wins.
            if (predictionType == null && fmi.checkModelFileExists("train_info.json")) predictionType = fmi.getPredictionType();
        }
        // Stored as the enum's name, such as "REGRESSION", or null when neither the caller nor the
        // model gave one.
        me.predictionType = predictionType == null ? null : predictionType.name();
        if (metrics != null) {
            for (ModelCustomEvaluationMetricWithValue m : metrics) {
                // Throws on the first blank code, before any folder is made, so a bad list leaves
                // nothing on disk.
                if (StringUtils.isBlank(m.metricCode)) throw ErrorContext.iae("A custom metric has no metricCode");
                me.customMetrics.add(m);
                // For example, metricCode "rmse" with value 0.4 gives the entry "RMSE" = 0.4. A
                // duplicate code overwrites the earlier value, but both metrics stay in
                // customMetrics.
                if (m.value != null) me.metrics.put(m.metricCode.toUpperCase(), m.value);
            }
        }
        File folder = fullId.getMainFolder();
        // The folder is made only after every check has passed.
        Files.createDirectories(folder.toPath());
        Files.writeString(new File(folder, ModelEvaluationStoresCRUDService.EVALUATION_FILE).toPath(), JSON.pretty(me));
        // The saved model is used only in this log line.
        logger.info("Created custom evaluation " + fullId + (sm == null ? "" : " of " + sm.getFullId()));
        return me;
    }

    /** Prepares the download of a file of the evaluation's folder; the returned call sends it. */
    public Callable<Void> handleDownloadRequest(AbstractModelEvaluation me, String itemPath, HttpServletResponse resp) {
        // Any ".." is refused, even one inside a file name such as "a..b".
        if (itemPath.contains("..")) throw ErrorContext.iaef("Invalid path %s", itemPath);
        File f = new File(me.ref.toFullId().getMainFolder(), itemPath);
        // A folder and an absent file both give not-found, raised before the call is returned.
        if (!f.isFile()) throw new NotFoundException("Evaluation " + me.ref.evaluationId + " has no " + itemPath);
        return () -> {
            // Only a ".gz" suffix gives the gzip type; everything else is sent as generic bytes.
            resp.setContentType(itemPath.endsWith(".gz") ? "application/gzip" : "application/octet-stream");
            // The file name offered to the client is the evaluation id joined to the file's own
            // name, without the folders of the path: "ab12-sample.csv.gz".
            resp.setHeader("Content-Disposition", "attachment; filename=\"" + me.ref.evaluationId + "-" + f.getName() + "\"");
            resp.setContentLengthLong(f.length());
            // Both streams, the response's included, close when the copy ends or fails.
            try (InputStream in = Files.newInputStream(f.toPath()); OutputStream out = resp.getOutputStream()) {
                in.transferTo(out);
            }
            return null;
        };
    }
}
