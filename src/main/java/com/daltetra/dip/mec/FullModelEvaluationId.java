/*
 * Identifies one evaluation and reads its files. parse and toString convert between the object and
 * its string form. getMainFolder places the evaluation in the data directory, and every file read,
 * whether JSON through parseEvaluationFile or the scored sample, is relative to that folder.
 * getScoredSchema guesses column types from the sample's text, and getTimeseriesForecastingPerf
 * loads perf.json. Sample and readSample are static and take any folder.
 */
package com.daltetra.dip.mec;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.analysis.ml.ModelLikeId;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask.PredictionType;
import com.daltetra.dip.analysis.model.prediction.TimeseriesForecastingModelPerf;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.fs.CSVFiles;
import com.daltetra.dip.exceptions.APIIllegalArgumentException;
import com.daltetra.dip.server.api.PublicAPICodes;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;
import com.daltetra.dip.utils.JSON;

/**
 * The id of one evaluation in a model evaluation store, {@code ME-<KEY>-<storeId>-<evaluationId>}; its files are in
 * {@code model_evaluation_stores/<KEY>/<storeId>/<evaluationId>/} of the data directory, described by
 * {@code model_evaluation.json}.
 */
public class FullModelEvaluationId implements ModelLikeId {
    public final String projectKey;
    public final String mesId;
    public final String evaluationId;

    public FullModelEvaluationId(String projectKey, String mesId, String evaluationId) {
        this.projectKey = projectKey;
        this.mesId = mesId;
        this.evaluationId = evaluationId;
    }

    public static FullModelEvaluationId parse(String id) {
        // The id is split on '-', so no part may contain a dash. Example: "ME-PROJ-store1-ev_2"
        // gives PROJ, store1 and ev_2, while "ME-PROJ-my-store-ev" has five parts and is refused.
        String[] p = id.split("-");
        if (p.length != 4 || !p[0].equals("ME")) {
            throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER, "Invalid model evaluation id: " + id);
        }
        for (int i = 1; i < 4; i++) {
            // Each part may hold only letters, digits and '_', and the parts become directory
            // names in getMainFolder.
            if (!p[i].matches("[A-Za-z0-9_]+")) {
                throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER, "Invalid model evaluation id: " + id);
            }
        }
        return new FullModelEvaluationId(p[1], p[2], p[3]);
    }

    @Override
    public ModelLikeType getModelLikeType() {
        return ModelLikeType.MODEL_EVALUATION;
    }

    @Override
    public File getMainFolder() {
        // Example: PROJ, store1 and ev_2 give model_evaluation_stores/PROJ/store1/ev_2.
        return ApplicationConfigurator.getFile("model_evaluation_stores", projectKey, mesId, evaluationId);
    }

    @Override
    public TaggableObjectRef getUnderlyingStore() {
        return new TaggableObjectRef(projectKey, ITaggingService.TaggableType.MODEL_EVALUATION_STORE, mesId);
    }

    public AbstractModelEvaluation getModelEvaluation() throws IOException {
        return parseEvaluationFile("model_evaluation.json", AbstractModelEvaluation.class);
    }

    @Override
    public PredictionType getPredictionType() throws IOException {
        AbstractModelEvaluation me = getModelEvaluation();
        // A missing prediction type gives null; a name that is not a PredictionType makes valueOf
        // throw IllegalArgumentException.
        return me.predictionType == null ? null : PredictionType.valueOf(me.predictionType);
    }

    public boolean checkEvaluationFileExists(String name) {
        // isFile is used, so a directory of that name counts as no file.
        return new File(getMainFolder(), name).isFile();
    }

    public <T> T parseEvaluationFile(String name, Class<T> clazz) throws IOException {
        return JSON.parseFile(new File(getMainFolder(), name), clazz);
    }

    /** The scored sample of the evaluation: a gzipped CSV file with a header line. */
    public static final String SAMPLE_FILE = "sample_scored.csv.gz";

    /** The rows of a sample, as text, under its column names. */
    public static class Sample {
        public List<String> columns = new ArrayList<>();
        public List<String[]> rows = new ArrayList<>();

        /** The values of the column, null for empty ones. */
        public List<String> column(String name) {
            int i = columns.indexOf(name);
            List<String> ret = new ArrayList<>();
            // A row shorter than the header and an empty field both give null, so missing values
            // look the same to callers.
            for (String[] r : rows) ret.add(i < r.length && r[i] != null && !r[i].isEmpty() ? r[i] : null);
            return ret;
        }
    }

    /** Reads the scored sample in the folder of a model or evaluation; fails with a not-found error when there is none. */
    public static Sample readSample(File folder) throws IOException {
        File f = new File(folder, SAMPLE_FILE);
        // A missing sample raises a not-found error rather than an IOException from opening the
        // file.
        if (!f.isFile()) throw new NotFoundException("No scored sample in " + folder.getName());
        Sample s = new Sample();
        // The file is decompressed and decoded as UTF-8; closing the reader closes the whole
        // stream chain.
        try (Reader r = new InputStreamReader(new GZIPInputStream(new FileInputStream(f)), StandardCharsets.UTF_8)) {
            String[] header = CSVFiles.readRecord(r);
            // Text with no first record gives a sample with no columns and no rows rather than
            // failing.
            if (header == null) return s;
            s.columns.addAll(Arrays.asList(header));
            // The remaining records are read as raw strings until CSVFiles gives null; they may
            // have more or fewer fields than the header.
            String[] row;
            while ((row = CSVFiles.readRecord(r)) != null) s.rows.add(row);
        }
        return s;
    }

    /** The columns of the scored sample: DOUBLE when every value is a number, else STRING. */
    public Schema getScoredSchema() throws IOException {
        Sample s = readSample(getMainFolder());
        Schema schema = new Schema();
        schema.columns = new ArrayList<>();
        for (String c : s.columns) {
            // Every non-empty value must match. For example, "3", "-0.25" and "1e-5" pass, while
            // "abc", "+3" and "1,5" do not. A column whose values are all empty, or a sample with
            // no rows, gives DOUBLE, because allMatch holds on nothing.
            boolean numeric = s.column(c).stream().allMatch(v -> v == null || v.matches("-?[0-9.]+([eE][-+]?[0-9]+)?"));
            schema.columns.add(new SchemaColumn(c, numeric ? SchemaColumn.Type.DOUBLE : SchemaColumn.Type.STRING));
        }
        return schema;
    }

    /** The forecasting performance the evaluation wrote ({@code perf.json}). */
    public TimeseriesForecastingModelPerf getTimeseriesForecastingPerf(boolean withPerTimeseries) throws IOException {
        // The existence check comes first, so a missing file gives a not-found error instead of a
        // parse failure.
        if (!checkEvaluationFileExists("perf.json")) throw new NotFoundException("Evaluation " + this + " has no perf.json");
        TimeseriesForecastingModelPerf perf = parseEvaluationFile("perf.json", TimeseriesForecastingModelPerf.class);
        // Only the returned object loses its per-series metrics; perf.json is not changed.
        if (!withPerTimeseries) perf.perTimeseriesMetrics = null;
        return perf;
    }

    @Override
    public String toString() {
        // Gives the form parse reads, so parse(toString()) gives back the same parts when each
        // matches parse's pattern.
        return String.join("-", "ME", projectKey, mesId, evaluationId);
    }
}
