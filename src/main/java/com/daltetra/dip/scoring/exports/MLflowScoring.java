/*
 * Packs a model as an MLflow model zip in one of two ways: it copies every file of the model's
 * "mlflow" folder as is, or it writes a python_function model made of the MLmodel descriptor, the
 * fitted model JSON, a requirements list, the LOADER module and the ML kernel script. MLMODEL
 * names dip_model in code/ as the loader and model.json as its data, so MLflow calls _load_pyfunc
 * with that file's path. PythonScoring.put writes each entry.
 */
package com.daltetra.dip.scoring.exports;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipOutputStream;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLKernel;
import com.daltetra.dip.utils.ErrorContext;

/**
 * A model as an MLflow model folder (zip) of the {@code python_function} flavour, scored by the ML kernel's code; or,
 * with {@code useOriginalMLflowModel}, the MLflow model folder an imported model was made from ({@code mlflow/}).
 */
public class MLflowScoring implements ScoringExporter.ScoringExport {
    /**
     * Every path here is relative to the zip root and must match the entry names written in
     * writeTo.
     */
    static final String MLMODEL = String.join("\n",
            "flavors:",
            "  python_function:",
            "    loader_module: dip_model",
            "    code: code",
            "    data: model.json",
            "    env: requirements.txt",
            "");
    /**
     * predict turns each cell into a string, with None for None and for NaN (v != v holds only for
     * NaN), passes a column-name-to-index map, and keeps the first element of each pair the kernel
     * returns.
     */
    static final String LOADER = String.join("\n",
            "import json",
            "import ml_kernel",
            "",
            "class _Model(object):",
            "    def __init__(self, model):",
            "        self.model = model",
            "",
            "    def predict(self, df):",
            "        cols = list(df.columns)",
            "        rows = [[None if v is None or v != v else str(v) for v in r] for r in df.itertuples(index=False)]",
            "        return [p for p, _ in ml_kernel.predict(self.model, rows, {c: i for i, c in enumerate(cols)})]",
            "",
            "def _load_pyfunc(path):",
            "    with open(path) as f:",
            "        return _Model(json.load(f))",
            "");

    private final FullModelId fmi;
    private final boolean useOriginalMLflowModel;

    public MLflowScoring(FullModelId fmi, boolean useOriginalMLflowModel) {
        this.fmi = fmi;
        this.useOriginalMLflowModel = useOriginalMLflowModel;
    }

    @Override
    public String getFileName() {
        return fmi + "-mlflow.zip";
    }

    @Override
    public String getContentType() {
        return "application/zip";
    }

    @Override
    public void writeTo(OutputStream os) throws Exception {
        if (useOriginalMLflowModel) {
            File original = fmi.getModelFile("mlflow");
            // Only models whose "mlflow" folder exists can be exported this way; otherwise fail
            // before any byte is written.
            if (!original.isDirectory()) throw ErrorContext.iae("Model " + fmi + " was not imported from an MLflow model");
            try (ZipOutputStream zos = new ZipOutputStream(os); var files = Files.walk(original.toPath())) {
                for (Path p : files.filter(Files::isRegularFile).toList()) {
                    // Entry names are relative to the folder, so its MLmodel file lands at the zip
                    // root where MLflow looks for it.
                    PythonScoring.put(zos, original.toPath().relativize(p).toString(), Files.readAllBytes(p));
                }
            }
            return;
        }
        // Read and check the model before opening the zip, so an untrained model fails before the
        // response gets any content.
        String model = ScoringExporter.json(ScoringExporter.readFittedModel(fmi));
        try (ZipOutputStream zos = new ZipOutputStream(os)) {
            PythonScoring.put(zos, "MLmodel", ScoringExporter.bytes(MLMODEL));
            PythonScoring.put(zos, "model.json", ScoringExporter.bytes(model));
            PythonScoring.put(zos, "requirements.txt", ScoringExporter.bytes(String.join("\n", List.of("mlflow", "pandas", ""))));
            PythonScoring.put(zos, "code/dip_model.py", ScoringExporter.bytes(LOADER));
            // Copying the kernel script into code/ lets the loader's "import ml_kernel" find it
            // next to dip_model.
            PythonScoring.put(zos, "code/ml_kernel.py", Files.readAllBytes(MLKernel.getScriptFile().toPath()));
        }
    }
}
