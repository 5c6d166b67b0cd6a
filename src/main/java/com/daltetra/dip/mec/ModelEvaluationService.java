/*
 * Reads and saves evaluations in their folders, and runs drift as a background future. Callers
 * first pick a reference with getReferenceForDrift, which is either the evaluated model or the
 * previous evaluation in the store. startDriftComputation then loads the reference sample and the
 * current evaluation's sample, and computeDrift tests each column. A column is tested as numbers
 * when all its values parse and otherwise by category counts. It counts as drifted when its
 * p-value is below one minus the confidence level.
 */
package com.daltetra.dip.mec;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.stat.inference.ChiSquareTest;
import org.apache.commons.math3.stat.inference.KolmogorovSmirnovTest;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.analysis.coreservices.MLBaseService;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.ModelLikeId;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.mec.drift.DriftParams;
import com.daltetra.dip.mec.drift.DriftResult;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.google.gson.reflect.TypeToken;

/**
 * Reads and writes evaluations, and computes the drift between an evaluation's scored sample and its reference's:
 * a Kolmogorov-Smirnov test on numeric columns, a chi-square test on categorical ones.
 */
@Service
public class ModelEvaluationService {
    static DKULogger logger = DKULogger.getLogger("dku.mes.drift");

    @Autowired private FutureService futureService;
    @Autowired private ModelEvaluationStoresCRUDService crudService;

    public AbstractModelEvaluation getModelEvaluation(FullModelEvaluationId id) throws IOException {
        // A missing evaluation file gives not-found even when the folder exists.
        if (!id.checkEvaluationFileExists(ModelEvaluationStoresCRUDService.EVALUATION_FILE)) throw new NotFoundException("Evaluation " + id + " does not exist");
        return id.getModelEvaluation();
    }

    public void save(AbstractModelEvaluation me) throws IOException {
        File f = new File(me.ref.toFullId().getMainFolder(), ModelEvaluationStoresCRUDService.EVALUATION_FILE);
        // Overwrites the evaluation file in place. Files.writeString creates no folders, so the
        // evaluation's folder must already exist.
        Files.writeString(f.toPath(), JSON.pretty(me));
    }

    /** The evaluated model when the evaluation names one, else the evaluation made just before it in its store; null if none. */
    public ModelLikeId getReferenceForDrift(FullModelEvaluationId current) throws IOException {
        AbstractModelEvaluation me = getModelEvaluation(current);
        // A model reference wins over any earlier evaluation.
        if (me.modelRef != null) return FullModelId.parse(me.modelRef);
        AbstractModelEvaluation previous = null;
        // The listing is oldest first, so the loop ends on the evaluation just before the current
        // one. With a, b, c and current c, the result is b; with current a, it is null.
        for (AbstractModelEvaluation e : crudService.listEvaluations(current.projectKey, current.mesId)) {
            if (e.ref.evaluationId.equals(current.evaluationId)) break;
            previous = e;
        }
        return previous == null ? null : previous.ref.toFullId();
    }

    /** Starts the drift computation in the background and returns its future without waiting. */
    public FutureResponse<DriftResult> startDriftComputation(DSSAuthCtx authCtx, String projectKey, ModelLikeId reference, FullModelEvaluationId current,
            DriftParams params) throws InterruptedException {
        SimpleFutureThread<DriftResult> thread = new SimpleFutureThread<>(authCtx, "drift-" + current) {
            @Override
            protected DriftResult compute() throws Exception {
                // A model reference reads the model's sample as JSON. Any other reference is an
                // evaluation, and its sample file is read from its folder.
                FullModelEvaluationId.Sample ref = reference instanceof FullModelId fmi
                        ? JSON.gson().fromJson(MLBaseService.getModelSample(fmi), FullModelEvaluationId.Sample.class)
                        : FullModelEvaluationId.readSample(reference.getMainFolder());
                DriftResult r = computeDrift(ref, FullModelEvaluationId.readSample(current.getMainFolder()), params);
                r.referenceId = reference.toString();
                r.currentId = current.toString();
                logger.info("Drift of " + current + " from " + reference + ": " + r.driftedColumns + "/" + r.columns.size() + " columns drifted");
                return r;
            }

            @Override
            public FuturePayload getPayload() {
                FuturePayload p = FuturePayload.newSimple("compute_drift", "Drift of " + current);
                p.targets.add(new FuturePayload.FuturePayloadTarget(projectKey, current.mesId, current.mesId, "MODEL_EVALUATION_STORE"));
                return p;
            }
        };
        // The TypeToken carries the generic result type, which erasure would otherwise lose.
        return futureService.runFuture(thread, 0L, new TypeToken<FutureResponse<DriftResult>>() {});
    }

    static DriftResult computeDrift(FullModelEvaluationId.Sample reference, FullModelEvaluationId.Sample current, DriftParams params) {
        // With no columns given, the test covers the reference's columns that the current sample
        // also has, in reference order. Given columns are used as they are and must be in both
        // samples.
        List<String> columns = params.columns == null || params.columns.isEmpty() ? new ArrayList<>(reference.columns) : params.columns;
        // Only the copy is trimmed; the caller's column list is never changed.
        if (params.columns == null || params.columns.isEmpty()) columns.retainAll(current.columns);
        // The bounds themselves are refused: 0 and 1 throw, while 0.95 passes. The check comes
        // before any test is run.
        if (params.confidenceLevel <= 0 || params.confidenceLevel >= 1) throw ErrorContext.iaef("confidenceLevel must be between 0 and 1, got %s", params.confidenceLevel);
        DriftResult r = new DriftResult();
        r.referenceSampleSize = reference.rows.size();
        r.currentSampleSize = current.rows.size();
        r.confidenceLevel = params.confidenceLevel;
        for (String c : columns) {
            // Only columns the caller named can fail here, since default columns are already in
            // both samples.
            if (!reference.columns.contains(c) || !current.columns.contains(c)) throw ErrorContext.iaef("Column %s is not in both samples", c);
            List<String> ref = reference.column(c);
            List<String> cur = current.column(c);
            // Nulls are dropped on both sides. A column left empty on either side is skipped and
            // counts toward neither the drifted columns nor the score.
            ref.removeIf(v -> v == null);
            cur.removeIf(v -> v == null);
            if (ref.isEmpty() || cur.isEmpty()) continue;
            DriftResult.ColumnDrift d = new DriftResult.ColumnDrift();
            d.column = c;
            double[] x = numbers(ref);
            double[] y = numbers(cur);
            // The KS test needs both sides to parse fully as numbers and to hold at least two
            // values each. A column that is numeric on one side and text on the other, or has a
            // single value on a side, is tested as categories.
            if (x != null && y != null && x.length > 1 && y.length > 1) {
                KolmogorovSmirnovTest ks = new KolmogorovSmirnovTest();
                d.type = DriftResult.ColumnType.NUMERIC;
                d.test = "KOLMOGOROV_SMIRNOV";
                d.statistic = ks.kolmogorovSmirnovStatistic(x, y);
                d.pValue = ks.kolmogorovSmirnovTest(x, y);
            } else {
                d.type = DriftResult.ColumnType.CATEGORICAL;
                d.test = "CHI_SQUARE";
                Map<String, long[]> counts = new LinkedHashMap<>();
                // Each distinct value counts its occurrences, index 0 for the reference and 1 for
                // the current sample. A value seen on one side only has 0 on the other.
                ref.forEach(v -> counts.computeIfAbsent(v, k -> new long[2])[0]++);
                cur.forEach(v -> counts.computeIfAbsent(v, k -> new long[2])[1]++);
                // A single category overall, such as "yes" everywhere on both sides, is not
                // tested. It gets p-value 1, so it never drifts, and its statistic keeps its
                // default.
                if (counts.size() < 2) {
                    d.pValue = 1;
                } else {
                    long[] a = counts.values().stream().mapToLong(n -> n[0]).toArray();
                    long[] b = counts.values().stream().mapToLong(n -> n[1]).toArray();
                    ChiSquareTest chi = new ChiSquareTest();
                    // The two count arrays line up by category, in the order values were first
                    // seen.
                    d.statistic = chi.chiSquareDataSetsComparison(a, b);
                    d.pValue = chi.chiSquareTestDataSetsComparison(a, b);
                }
            }
            // At confidence 0.95 the threshold is 0.05, so a p-value of 0.03 drifts and 0.07 does
            // not.
            d.drifted = d.pValue < 1 - params.confidenceLevel;
            if (d.drifted) r.driftedColumns++;
            r.columns.add(d);
        }
        // The share of tested columns that drifted: 2 of 8 gives 0.25, and no tested columns gives
        // 0.
        r.driftScore = r.columns.isEmpty() ? 0 : (double) r.driftedColumns / r.columns.size();
        r.drifted = r.driftedColumns > 0;
        return r;
    }

    private static double[] numbers(List<String> values) {
        double[] ret = new double[values.size()];
        try {
            // One value that does not parse makes the whole column non-numeric.
            for (int i = 0; i < ret.length; i++) ret[i] = Double.parseDouble(values.get(i));
        } catch (NumberFormatException e) {
            return null;
        }
        return ret;
    }
}
