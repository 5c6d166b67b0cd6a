/*
 * Writes a linear or logistic regression model as PMML XML text, built in one pass in document
 * order: data dictionary, mining schema, then regression tables. Every name and value placed in an
 * attribute goes through x for XML escaping. table converts the kernel's coefficients on shifted
 * and scaled numeric columns into coefficients on raw values, so a PMML consumer needs no
 * rescaling step. Logistic models get one table per weights row, each row holding its intercept at
 * index 0 followed by coefficients in encoding order.
 */
package com.daltetra.dip.scoring.exports;

import java.io.OutputStream;

import org.apache.commons.lang.StringEscapeUtils;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.utils.ErrorContext;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * A linear or logistic regression model as a PMML 4.4 RegressionModel: numeric features with their imputed value
 * and rescaling folded into the coefficients, categorical features as categorical predictors.
 */
public class PMMLScoring implements ScoringExporter.ScoringExport {
    private final FullModelId fmi;

    public PMMLScoring(FullModelId fmi) {
        this.fmi = fmi;
    }

    @Override
    public String getFileName() {
        return fmi + ".pmml";
    }

    @Override
    public String getContentType() {
        return "application/xml";
    }

    @Override
    public void writeTo(OutputStream os) throws Exception {
        os.write(ScoringExporter.bytes(toPMML(ScoringExporter.readFittedModel(fmi))));
    }

    static String toPMML(JsonObject m) {
        String algo = m.get("algorithm").getAsString();
        boolean linear = algo.equals("LINEAR_REGRESSION");
        // Only these two algorithms map onto a RegressionModel; anything else fails before any XML
        // is built.
        if (!linear && !algo.equals("LOGISTIC_REGRESSION")) {
            throw ErrorContext.iae("PMML export is available for linear and logistic regression models only, not " + algo);
        }
        JsonArray enc = m.getAsJsonArray("encoding");
        String target = m.get("target").getAsString();
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<PMML xmlns=\"http://www.dmg.org/PMML-4_4\" version=\"4.4\">\n");
        sb.append("  <Header description=\"").append(x(algo + " model of " + target)).append("\"/>\n  <DataDictionary>\n");
        for (JsonElement e : enc) {
            JsonObject f = e.getAsJsonObject();
            boolean num = f.get("type").getAsString().equals("NUMERIC");
            sb.append("    <DataField name=\"").append(x(f.get("name").getAsString())).append(num ? "\" optype=\"continuous\" dataType=\"double\"" : "\" optype=\"categorical\" dataType=\"string\"");
            if (num) {
                sb.append("/>\n");
            } else {
                sb.append(">\n");
                for (JsonElement v : f.getAsJsonArray("values")) sb.append("      <Value value=\"").append(x(v.getAsString())).append("\"/>\n");
                sb.append("    </DataField>\n");
            }
        }
        // The target is a continuous double for linear regression; for logistic regression it is a
        // categorical string field listing the model's classes.
        sb.append("    <DataField name=\"").append(x(target)).append(linear ? "\" optype=\"continuous\" dataType=\"double\"/>\n" : "\" optype=\"categorical\" dataType=\"string\">\n");
        if (!linear) {
            for (JsonElement c : m.getAsJsonArray("classes")) sb.append("      <Value value=\"").append(x(c.getAsString())).append("\"/>\n");
            sb.append("    </DataField>\n");
        }
        sb.append("  </DataDictionary>\n  <RegressionModel functionName=\"").append(linear ? "regression" : "classification").append("\"");
        JsonArray classes = linear ? null : m.getAsJsonArray("classes");
        // Two classes use logit, so only the class named on the first table gets a real score;
        // more classes use softmax over every table.
        if (!linear) sb.append(" normalizationMethod=\"").append(classes.size() == 2 ? "logit" : "softmax").append("\"");
        sb.append(">\n    <MiningSchema>\n");
        for (JsonElement e : enc) {
            JsonObject f = e.getAsJsonObject();
            sb.append("      <MiningField name=\"").append(x(f.get("name").getAsString())).append("\"");
            // Only features whose encoding has an "impute" key get a missingValueReplacement; the
            // value is the raw imputed number, applied before the folded coefficients.
            if (f.has("impute")) sb.append(" missingValueReplacement=\"").append(f.get("impute").getAsDouble()).append("\"");
            sb.append("/>\n");
        }
        sb.append("      <MiningField name=\"").append(x(target)).append("\" usageType=\"target\"/>\n    </MiningSchema>\n");
        if (linear) {
            table(sb, enc, m.get("intercept").getAsDouble(), m.getAsJsonArray("coefficients"), null);
        } else {
            JsonArray weights = m.getAsJsonArray("weights");
            // Each weights row is split into its intercept, w[0], and the remaining coefficients,
            // which table reads in encoding order.
            for (int k = 0; k < weights.size(); k++) {
                JsonArray w = weights.get(k).getAsJsonArray();
                JsonArray coefs = new JsonArray();
                for (int i = 1; i < w.size(); i++) coefs.add(w.get(i));
                // With two classes the table is labelled with the second class, and the
                // zero-intercept table appended after the loop stands for the first, so logit
                // gives the second class's probability.
                table(sb, enc, w.get(0).getAsDouble(), coefs, classes.get(classes.size() == 2 ? 1 : k).getAsString());
            }
            if (classes.size() == 2) sb.append("    <RegressionTable intercept=\"0\" targetCategory=\"").append(x(classes.get(0).getAsString())).append("\"/>\n");
        }
        return sb.append("  </RegressionModel>\n</PMML>\n").toString();
    }

    /** One regression table; coefficients of rescaled features are turned into coefficients of raw values. */
    private static void table(StringBuilder sb, JsonArray enc, double intercept, JsonArray coefs, String category) {
        StringBuilder preds = new StringBuilder();
        int i = 0;
        for (JsonElement e : enc) {
            JsonObject f = e.getAsJsonObject();
            String name = x(f.get("name").getAsString());
            if (f.get("type").getAsString().equals("NUMERIC")) {
                // The scaled coefficient is divided by the scale, and c times the shift is taken
                // from the intercept: coefficient 2, scale 4 and shift 10 give 2·(x − 10)/4 = 0.5x
                // − 5, so c = 0.5 and the intercept drops by 5.
                double c = coefs.get(i++).getAsDouble() / f.get("scale").getAsDouble();
                intercept -= c * f.get("shift").getAsDouble();
                preds.append("      <NumericPredictor name=\"").append(name).append("\" coefficient=\"").append(c).append("\"/>\n");
            } else {
                // One coefficient per known value, read with the same running index i as numeric
                // features, so the order here must match the encoded column order.
                for (JsonElement v : f.getAsJsonArray("values")) {
                    preds.append("      <CategoricalPredictor name=\"").append(name).append("\" value=\"").append(x(v.getAsString()))
                            .append("\" coefficient=\"").append(coefs.get(i++).getAsDouble()).append("\"/>\n");
                }
            }
        }
        // The intercept is written only after the loop because every numeric feature has adjusted
        // it.
        sb.append("    <RegressionTable intercept=\"").append(intercept).append("\"");
        if (category != null) sb.append(" targetCategory=\"").append(x(category)).append("\"");
        sb.append(">\n").append(preds).append("    </RegressionTable>\n");
    }

    private static String x(String s) {
        // Escapes &, <, >, and both kinds of quote, so names and values can sit inside
        // double-quoted attributes.
        return StringEscapeUtils.escapeXml(s);
    }

}
