/*
 * Builds a Word documentation of one trained model. generateDocument reads the model's files
 * (train info, task, model, performance and optional user metadata), turns them into placeholder
 * texts and three tables, and fills the template with FlowDocumentGenerationService.fillDocument.
 * The result is saved as a random export id plus ".docx" under model-documentations/. getMdgFile
 * later finds that file again from the export id alone. The templates come either from
 * getDefaultTemplate or from a managed folder of the project through getTemplate.
 */
package com.daltetra.dip.analysis.docgen;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.analysis.coreservices.MLBaseService;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.graphicsexport.FlowDocumentGenerationService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Documents a trained model in a .docx file made from a Word template, as flow documentation is made: the
 * placeholders ({@code {{model.name}}}, {@code {{model.algorithm}}}, ...) are filled, and a paragraph holding only
 * {@code {{model.features}}}, {@code {{model.metrics}}} or {@code {{model.fitted}}} (coefficients or clusters)
 * becomes a table. Generated files are kept under {@code model-documentations/} of the data directory, by export id.
 */
@Service
public class ModelDocumentGenerationService {
    static DKULogger logger = DKULogger.getLogger("dku.analysis.docgen");

    private static final String DEFAULT_TEMPLATE = "/analysis/docgen/model-documentation-template.docx";

    @Autowired private FlowDocumentGenerationService flowDocumentGenerationService;

    public static class ModelDocumentGenerationResult {
        public String exportId;
        public String fileName;
    }

    /** The template shipped with the program, copied once under the data directory. */
    public synchronized File getDefaultTemplate(String fullModelId) throws IOException {
        // The copy is made only when the file is missing, so a default.docx already in the data
        // directory is kept as it is. The method is synchronized so two first calls don't both
        // write the file at once.
        File f = ApplicationConfigurator.getFile("model-documentations", "templates", "default.docx");
        if (!f.exists()) {
            Files.createDirectories(f.getParentFile().toPath());
            try (InputStream in = ModelDocumentGenerationService.class.getResourceAsStream(DEFAULT_TEMPLATE)) {
                // REPLACE_EXISTING covers the file appearing between the exists check and the
                // copy.
                Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return f;
    }

    /** The template at the path in a managed folder of the project. */
    public File getTemplate(boolean checkFolderPermission, String fullModelId, AuthCtx authCtx, String projectKey, String folderId, String path)
            throws DKUSecurityException, IOException {
        // The permission check, when asked for, and the path lookup are both done by the flow
        // documentation service; the model id is not used here.
        return flowDocumentGenerationService.getTemplate(checkFolderPermission, projectKey, folderId, path, authCtx);
    }

    public ModelDocumentGenerationResult generateDocument(AuthCtx authCtx, String projectKey, InputStream template, FullModelId fmi) throws IOException {
        // This fails first when the model is not trained, before any other model file is read;
        // task.json, model.json and perf.json must exist, or parseModelFile fails with a not-found
        // error.
        JsonObject ti = MLBaseService.requireTrained(fmi);
        MLTask task = fmi.parseModelFile("task.json", MLTask.class);
        JsonObject model = fmi.parseModelFile("model.json", JsonObject.class);
        JsonObject perf = fmi.parseModelFile("perf.json", JsonObject.class);
        // user_meta.json is optional; without it the model name falls back to the algorithm.
        JsonObject meta = fmi.parseModelFileIfExists("user_meta.json", JsonObject.class).orElse(new JsonObject());
        String algorithm = ti.get("algorithm").getAsString();

        // Each key is the exact placeholder text looked for in the template, and each value is
        // what replaces it.
        Map<String, String> values = new LinkedHashMap<>();
        values.put("{{project.key}}", projectKey);
        values.put("{{model.id}}", fmi.toString());
        values.put("{{model.name}}", meta.has("name") ? meta.get("name").getAsString() : algorithm);
        values.put("{{model.algorithm}}", algorithm);
        values.put("{{model.taskType}}", task.taskType.name());
        values.put("{{model.predictionType}}", text(ti, "predictionType"));
        values.put("{{model.target}}", text(ti, "target"));
        values.put("{{model.trainRows}}", text(ti, "trainRows"));
        values.put("{{model.testRows}}", text(ti, "testRows"));
        // endTime is read as epoch milliseconds and written in ISO-8601 UTC; for example 0 gives
        // "1970-01-01T00:00:00Z". A model with no endTime gets an empty date.
        values.put("{{model.trainDate}}", ti.has("endTime") ? Instant.ofEpochMilli(ti.get("endTime").getAsLong()).toString() : "");
        values.put("{{generation.date}}", Instant.now().toString());
        values.put("{{generation.user}}", authCtx.getAssociatedDSSUserOrIdentifier());

        // Each table is keyed by the placeholder of its paragraph, and its first row holds the
        // column headers.
        Map<String, List<List<String>>> tables = new LinkedHashMap<>();
        List<List<String>> features = new ArrayList<>();
        features.add(List.of("Column", "Role", "Type", "Handling"));
        for (Map.Entry<String, FeaturePreprocessingParams> e : task.preprocessing.per_feature.entrySet()) {
            FeaturePreprocessingParams f = e.getValue();
            // Numeric features show their rescaling and missing-value handling; all other types
            // show their category handling and missing-value handling instead.
            String handling = f.type == FeaturePreprocessingParams.Type.NUMERIC ? f.rescaling + ", missing: " + f.missing_handling
                    : f.category_handling + ", missing: " + f.missing_handling;
            // The handling column is filled only for INPUT features; other roles get an empty
            // cell.
            features.add(List.of(e.getKey(), String.valueOf(f.role), String.valueOf(f.type), f.role == FeaturePreprocessingParams.Role.INPUT ? handling : ""));
        }
        tables.put("{{model.features}}", features);
        List<List<String>> metrics = new ArrayList<>();
        metrics.add(List.of("Metric", "Value"));
        // A perf.json without a metrics object leaves the table with its header row only. Each
        // metric value must be a JSON primitive for getAsString to succeed.
        if (perf.has("metrics") && perf.get("metrics").isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : perf.getAsJsonObject("metrics").entrySet()) metrics.add(List.of(e.getKey(), e.getValue().getAsString()));
        }
        tables.put("{{model.metrics}}", metrics);
        tables.put("{{model.fitted}}", fitted(model));

        ModelDocumentGenerationResult ret = new ModelDocumentGenerationResult();
        // The export id has 24 letters and digits, which is what getMdgFile accepts, so the
        // returned id always finds this file.
        ret.exportId = RandomStringUtils.randomAlphanumeric(24);
        ret.fileName = ret.exportId + ".docx";
        File out = ApplicationConfigurator.getFile("model-documentations", ret.fileName);
        Files.createDirectories(out.getParentFile().toPath());
        // The template stream is closed in the finally block, even when the document can't be
        // opened or written.
        try (XWPFDocument doc = new XWPFDocument(template); OutputStream os = Files.newOutputStream(out.toPath())) {
            FlowDocumentGenerationService.fillDocument(doc, values, tables);
            doc.write(os);
        } finally {
            template.close();
        }
        logger.info("Generated documentation of model " + fmi + " as " + out);
        return ret;
    }

    /** The coefficients of a linear model, the centroids' sizes of a k-means, or the models of an ensemble. */
    private static List<List<String>> fitted(JsonObject model) {
        List<List<String>> rows = new ArrayList<>();
        // The table depends on the model's algorithm field in model.json. KMEANS and ENSEMBLE get
        // their own layouts, and every other algorithm is read as a list of coefficients.
        String algo = model.get("algorithm").getAsString();
        if (algo.equals("KMEANS")) {
            rows.add(List.of("Cluster", "Size"));
            JsonArray labels = model.getAsJsonArray("clusterLabels");
            // The sizes are read by the same index as the labels, so clusterSizes must have at
            // least as many entries as clusterLabels.
            for (int i = 0; i < labels.size(); i++) rows.add(List.of(labels.get(i).getAsString(), model.getAsJsonArray("clusterSizes").get(i).getAsString()));
        } else if (algo.equals("ENSEMBLE")) {
            rows.add(List.of("Model", "Algorithm"));
            JsonArray models = model.getAsJsonArray("models");
            // Ensemble members are numbered from 1 in the table.
            for (int i = 0; i < models.size(); i++) rows.add(List.of(String.valueOf(i + 1), models.get(i).getAsJsonObject().get("algorithm").getAsString()));
        } else {
            rows.add(List.of("Input", "Coefficient"));
            JsonArray names = model.getAsJsonArray("inputNames");
            // Only LINEAR_REGRESSION has a coefficients array; every other algorithm falls through
            // to the weights array.
            JsonArray coefs = algo.equals("LINEAR_REGRESSION") ? model.getAsJsonArray("coefficients") : null;
            if (coefs == null) {
                JsonArray w = model.getAsJsonArray("weights").get(0).getAsJsonArray();
                coefs = new JsonArray();
                // The first value of the first weights row is skipped, so input i gets w[i+1]. For
                // example, weights [[0.5, 1.2, -3]] with inputNames ["a","b"] gives a → 1.2 and b
                // → -3.
                for (int i = 1; i < w.size(); i++) coefs.add(w.get(i));
            }
            for (int i = 0; i < names.size(); i++) rows.add(List.of(names.get(i).getAsString(), coefs.get(i).getAsString()));
        }
        return rows;
    }

    private static String text(JsonObject o, String key) {
        // A missing key and a JSON null both give an empty string, so the placeholder is still
        // replaced.
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    /** The generated file, or null when there is none with this id. */
    public File getMdgFile(String exportId) {
        // Ids with any character other than a letter or digit are rejected, so the lookup stays
        // directly inside model-documentations/. A null id gives null rather than an error.
        if (exportId == null || !exportId.matches("[A-Za-z0-9]+")) return null;
        File f = ApplicationConfigurator.getFile("model-documentations", exportId + ".docx");
        return f.isFile() ? f : null;
    }
}
