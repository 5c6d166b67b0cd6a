/*
 * Builds a jar by writing Java source as text, compiling it with the JDK's system compiler in a
 * temporary directory, and packing the class files with a manifest that names the class. With a
 * model id, toJava turns the fitted model's JSON (feature encoding plus coefficients, weights or
 * centroids) into constant arrays and a static score method. Without one, libraryJava emits a
 * small class that calls another class's static score(Map) by reflection. Only writeTo runs the
 * compiler, and it removes the temporary directory whether or not compilation succeeds.
 */
package com.daltetra.dip.scoring.exports;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * A linear, logistic regression or k-means model as a jar holding one compiled class (by default
 * {@code model.Model}) with {@code public static Object score(java.util.Map<String, Object> row)}: the prediction,
 * the predicted class or the cluster of the row, null when the row cannot be scored. The class needs no library, so
 * {@code includeLibs} adds nothing but a manifest entry.
 */
public class JarScoring implements ScoringExporter.ScoringExport {
    /**
     * Only written into the manifest as Scoring-Libs-Included; it changes nothing in the generated
     * code.
     */
    private final boolean includeLibs;
    /**
     * Null selects library mode in both the file name and the source choice; otherwise its string
     * form also appears in the jar name and the generated class comment.
     */
    private final FullModelId fmi;
    /**
     * Used both as the package and class of the generated source and as its path under src/,
     * because javac needs a public class's file name to match the class.
     */
    private final String fullClassName;

    /** The scoring library: one class that scores a row with an exported model class found on the class path. */
    public JarScoring() {
        // Library mode: no model, so writeTo compiles libraryJava instead of a model class.
        this(true, null, "com.daltetra.scoring.ScoringLib");
    }

    public JarScoring(boolean includeLibs, FullModelId fmi, String fullClassName) {
        // Accepts only dot-separated Java identifiers, so the name can be spliced into source text
        // and file paths as is: "model.Model" passes, while "model..Model", "1x.Model" or "a-b"
        // throw.
        if (!fullClassName.matches("([A-Za-z_][A-Za-z0-9_]*\\.)*[A-Za-z_][A-Za-z0-9_]*")) throw ErrorContext.iae("Invalid class name: " + fullClassName);
        this.includeLibs = includeLibs;
        this.fmi = fmi;
        this.fullClassName = fullClassName;
    }

    @Override
    public String getFileName() {
        // Gives "scoring-lib.jar" in library mode, else the model id's string form plus ".jar".
        return fmi == null ? "scoring-lib.jar" : fmi + ".jar";
    }

    @Override
    public String getContentType() {
        return "application/java-archive";
    }

    @Override
    public void writeTo(OutputStream os) throws Exception {
        // readFittedModel throws for an untrained model, and toJava throws for an unsupported
        // algorithm, both before any temporary file exists.
        String source = fmi == null ? libraryJava() : toJava(ScoringExporter.readFittedModel(fmi));
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        // The system compiler is null when the running Java has no compiler tooling, so fail
        // before creating the temporary directory.
        if (compiler == null) throw new IllegalStateException("No Java compiler is available to build the scoring jar");
        File dir = Files.createTempDirectory("jar-scoring").toFile();
        try {
            // The source path mirrors the package, e.g. "model.Model" becomes
            // src/model/Model.java, and javac with -d writes classes/model/Model.class.
            String path = fullClassName.replace('.', '/');
            File src = new File(dir, "src/" + path + ".java");
            Files.createDirectories(src.getParentFile().toPath());
            // Files.writeString writes UTF-8, so feature names and category values outside ASCII
            // reach the compiler intact.
            Files.writeString(src.toPath(), source);
            File classes = new File(dir, "classes");
            Files.createDirectories(classes.toPath());
            // Null streams send compiler diagnostics to the process's standard error; only a
            // nonzero exit code reaches the caller, as this exception.
            if (compiler.run(null, null, null, "-d", classes.getPath(), src.getPath()) != 0) {
                throw new IllegalStateException("Could not compile the scoring class of " + fmi);
            }
            Manifest mf = new Manifest();
            // Manifest-Version is the standard first entry; the two custom entries below let a
            // consumer read the class name and includeLibs flag without loading any class.
            mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
            mf.getMainAttributes().putValue("Scoring-Class", fullClassName);
            mf.getMainAttributes().putValue("Scoring-Libs-Included", String.valueOf(includeLibs));
            // JarOutputStream writes the manifest as the first entry; closing it also closes the
            // caller's stream, and the Files.walk stream must be closed to release directory
            // handles.
            try (JarOutputStream jos = new JarOutputStream(os, mf); var files = Files.walk(classes.toPath())) {
                // Every file javac wrote is packed, nested classes included; directories need no
                // entries of their own because entry names carry the path.
                for (Path p : files.filter(Files::isRegularFile).toList()) {
                    // Jar entry names always use '/', so a Windows path such as model\Model.class
                    // becomes model/Model.class.
                    jos.putNextEntry(new JarEntry(classes.toPath().relativize(p).toString().replace(File.separatorChar, '/')));
                    jos.write(Files.readAllBytes(p));
                    jos.closeEntry();
                }
            }
        } finally {
            // Runs after both success and failure; errors while deleting are ignored rather than
            // hiding the real outcome.
            FileUtils.deleteQuietly(dir);
        }
    }

    String toJava(JsonObject m) {
        String algo = m.get("algorithm").getAsString();
        // Only these three algorithms have a generated scorer; any other algorithm fails before
        // code is generated.
        if (!List.of("LINEAR_REGRESSION", "LOGISTIC_REGRESSION", "KMEANS").contains(algo)) {
            throw ErrorContext.iae("Jar export is available for linear, logistic regression and k-means models only, not " + algo);
        }
        // lastIndexOf gives -1 for a name with no package, so no package line is written and
        // substring(dot + 1) is the whole name.
        int dot = fullClassName.lastIndexOf('.');
        // Seven parallel initializer bodies, one entry per encoded feature in encoding order, so
        // index i means the same feature in every generated array; a trailing ", " is legal in
        // Java array initializers.
        StringBuilder names = new StringBuilder();
        StringBuilder numeric = new StringBuilder();
        StringBuilder drop = new StringBuilder();
        StringBuilder impute = new StringBuilder();
        StringBuilder shift = new StringBuilder();
        StringBuilder scale = new StringBuilder();
        StringBuilder values = new StringBuilder();
        for (JsonElement e : m.getAsJsonArray("encoding")) {
            JsonObject f = e.getAsJsonObject();
            // Any type other than NUMERIC is treated as categorical and one-hot encoded over its
            // "values" list.
            boolean num = f.get("type").getAsString().equals("NUMERIC");
            names.append(str(f.get("name").getAsString())).append(", ");
            numeric.append(num).append(", ");
            drop.append("DROP_ROW".equals(f.get("missing").getAsString())).append(", ");
            // Categorical features get placeholders 0, 0 and 1 here, which keep the arrays aligned
            // and are never read for them by the generated encode.
            impute.append(num ? f.get("impute").getAsDouble() : 0).append(", ");
            shift.append(num ? f.get("shift").getAsDouble() : 0).append(", ");
            scale.append(num ? f.get("scale").getAsDouble() : 1).append(", ");
            values.append("{");
            if (!num) for (JsonElement v : f.getAsJsonArray("values")) values.append(str(v.getAsString())).append(", ");
            values.append("}, ");
        }
        StringBuilder sb = new StringBuilder();
        // The package line is only written when the class name has a dot.
        if (dot > 0) sb.append("package ").append(fullClassName, 0, dot).append(";\n\n");
        sb.append("/** Scores rows with the ").append(algo).append(" model ").append(fmi).append(". */\n");
        sb.append("public class ").append(fullClassName.substring(dot + 1)).append(" {\n");
        sb.append("    static final String[] NAMES = {").append(names).append("};\n");
        sb.append("    static final boolean[] NUMERIC = {").append(numeric).append("};\n");
        sb.append("    static final boolean[] DROP = {").append(drop).append("};\n");
        sb.append("    static final double[] IMPUTE = {").append(impute).append("}, SHIFT = {").append(shift).append("}, SCALE = {").append(scale).append("};\n");
        sb.append("    static final String[][] VALUES = {").append(values).append("};\n");
        // Constants per algorithm: linear has one coefficient per encoded column; each logistic
        // weights row starts with its intercept at index 0; k-means centroids live in the same
        // encoded space as the rows.
        switch (algo) {
        case "LINEAR_REGRESSION" -> sb.append("    static final double INTERCEPT = ").append(m.get("intercept").getAsDouble()).append(";\n")
                .append("    static final double[] COEFS = ").append(array(m.getAsJsonArray("coefficients"))).append(";\n");
        case "LOGISTIC_REGRESSION" -> sb.append("    static final String[] CLASSES = ").append(strings(m.getAsJsonArray("classes"))).append(";\n")
                .append("    static final double[][] WEIGHTS = ").append(matrix(m.getAsJsonArray("weights"))).append(";\n");
        default -> sb.append("    static final String[] LABELS = ").append(strings(m.getAsJsonArray("clusterLabels"))).append(";\n")
                .append("    static final double[][] CENTROIDS = ").append(matrix(m.getAsJsonArray("centroids"))).append(";\n");
        }
        // The generated encode makes one column per numeric feature, (x - SHIFT) / SCALE, and one
        // 0/1 column per known value of a categorical feature. A value is missing when null or
        // empty; a missing DROP feature makes the whole row unscorable, so score returns null.
        // Unparseable numbers fall back to IMPUTE: with IMPUTE 5, SHIFT 2 and SCALE 4, "abc" gives
        // (5 - 2) / 4 = 0.75. A missing or unseen category gives all zeros.
        sb.append(String.join("\n",
                "    static double[] encode(java.util.Map<String, Object> row) {",
                "        java.util.List<Double> z = new java.util.ArrayList<>();",
                "        for (int i = 0; i < NAMES.length; i++) {",
                "            Object v = row.get(NAMES[i]);",
                "            boolean missing = v == null || v.toString().isEmpty();",
                "            if (missing && DROP[i]) return null;",
                "            if (NUMERIC[i]) {",
                "                double x = IMPUTE[i];",
                "                if (!missing) { try { x = Double.parseDouble(v.toString()); } catch (NumberFormatException e) { x = IMPUTE[i]; } }",
                "                z.add((x - SHIFT[i]) / SCALE[i]);",
                "            } else {",
                "                for (String c : VALUES[i]) z.add(!missing && c.equals(v.toString()) ? 1.0 : 0.0);",
                "            }",
                "        }",
                "        return z.stream().mapToDouble(Double::doubleValue).toArray();",
                "    }",
                "",
                "    public static Object score(java.util.Map<String, Object> row) {",
                "        double[] z = encode(row);",
                "        if (z == null) return null;",
                ""));
        switch (algo) {
        // Linear prediction: the intercept plus the dot product of coefficients and encoded
        // columns, returned as a Double.
        case "LINEAR_REGRESSION" -> sb.append("        double s = INTERCEPT;\n        for (int i = 0; i < z.length; i++) s += COEFS[i] * z[i];\n        return s;\n");
        // Logistic scoring takes the row with the highest linear score, keeping the earlier class
        // on ties because the comparison is strict. With a single weights row, the sign decides: a
        // score of 0.3 returns CLASSES[1], and 0 or below returns CLASSES[0].
        case "LOGISTIC_REGRESSION" -> sb.append(String.join("\n",
                "        int best = 0; double bestScore = Double.NEGATIVE_INFINITY;",
                "        for (int k = 0; k < WEIGHTS.length; k++) {",
                "            double s = WEIGHTS[k][0];",
                "            for (int i = 0; i < z.length; i++) s += WEIGHTS[k][i + 1] * z[i];",
                "            if (s > bestScore) { bestScore = s; best = k; }",
                "        }",
                "        return WEIGHTS.length == 1 ? CLASSES[bestScore > 0 ? 1 : 0] : CLASSES[best];",
                ""));
        // K-means returns the label of the centroid with the smallest squared Euclidean distance,
        // the first one winning ties.
        default -> sb.append(String.join("\n",
                "        int best = 0; double bestD = Double.POSITIVE_INFINITY;",
                "        for (int k = 0; k < CENTROIDS.length; k++) {",
                "            double d = 0;",
                "            for (int i = 0; i < z.length; i++) d += (z[i] - CENTROIDS[k][i]) * (z[i] - CENTROIDS[k][i]);",
                "            if (d < bestD) { bestD = d; best = k; }",
                "        }",
                "        return LABELS[best];",
                ""));
        }
        // Closes the score method and the class opened above.
        return sb.append("    }\n}\n").toString();
    }

    /**
     * Assumes a dotted name such as the default; the generated score loads the named class with
     * Class.forName, so it must be visible to the library class's loader, and any reflection
     * failure propagates to the caller.
     */
    String libraryJava() {
        int dot = fullClassName.lastIndexOf('.');
        return "package " + fullClassName.substring(0, dot) + ";\n\n"
                + "/** Scores a row with an exported model class (its static score(Map) method). */\n"
                + "public class " + fullClassName.substring(dot + 1) + " {\n"
                + "    public static Object score(String modelClassName, java.util.Map<String, Object> row) throws Exception {\n"
                + "        return Class.forName(modelClassName).getMethod(\"score\", java.util.Map.class).invoke(null, row);\n"
                + "    }\n}\n";
    }

    private static String str(String s) {
        // Backslashes are escaped first so the backslashes added for quotes and newlines are not
        // doubled: a"b becomes "a\"b".
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    /**
     * A Java String[] initializer, e.g. ["a","b"] becomes {"a", "b", }.
     */
    private static String strings(JsonArray a) {
        StringBuilder sb = new StringBuilder("{");
        for (JsonElement e : a) sb.append(str(e.getAsString())).append(", ");
        return sb.append("}").toString();
    }

    private static String array(JsonArray a) {
        StringBuilder sb = new StringBuilder("{");
        // StringBuilder.append(double) uses Double.toString, so values such as 1.0E-5 come out as
        // valid Java double literals.
        for (JsonElement e : a) sb.append(e.getAsDouble()).append(", ");
        return sb.append("}").toString();
    }

    /**
     * A double[][] initializer, one inner array per JSON row; rows need not share a length.
     */
    private static String matrix(JsonArray a) {
        StringBuilder sb = new StringBuilder("{");
        for (JsonElement e : a) sb.append(array(e.getAsJsonArray())).append(", ");
        return sb.append("}").toString();
    }
}
