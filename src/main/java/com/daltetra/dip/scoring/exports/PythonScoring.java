/*
 * Packs a model as a Python zip holding model.json, the ML kernel script and score.py. score.py
 * puts its own folder first on sys.path so "import ml_kernel" finds the bundled script, loads
 * model.json from that folder, and turns stdin CSV into rows. Empty cells become None, and one
 * prediction per row is written under a "prediction" header. put is shared with MLflowScoring.
 */
package com.daltetra.dip.scoring.exports;

import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLKernel;

/**
 * A model as a Python package (zip): the fitted model, the ML kernel's code that scores it, and {@code score.py},
 * which scores the CSV rows of its standard input.
 */
public class PythonScoring implements ScoringExporter.ScoringExport {
    static final String SCORE_PY = String.join("\n",
            "import csv, json, os, sys",
            "sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))",
            "import ml_kernel",
            "",
            "def load(path=os.path.dirname(os.path.abspath(__file__))):",
            "    with open(os.path.join(path, 'model.json')) as f:",
            "        return json.load(f)",
            "",
            "def score(model, columns, rows):",
            "    idx = {c: i for i, c in enumerate(columns)}",
            "    return [p for p, _ in ml_kernel.predict(model, rows, idx)]",
            "",
            "if __name__ == '__main__':",
            "    r = csv.reader(sys.stdin)",
            "    cols = next(r)",
            "    rows = [[v if v != '' else None for v in row] for row in r]",
            "    w = csv.writer(sys.stdout)",
            "    w.writerow(['prediction'])",
            "    for p in score(load(), cols, rows):",
            "        w.writerow([p])",
            "");

    private final FullModelId fmi;

    public PythonScoring(FullModelId fmi) {
        this.fmi = fmi;
    }

    @Override
    public String getFileName() {
        return fmi + "-python.zip";
    }

    @Override
    public String getContentType() {
        return "application/zip";
    }

    @Override
    public void writeTo(OutputStream os) throws Exception {
        try (ZipOutputStream zos = new ZipOutputStream(os)) {
            put(zos, "model.json", ScoringExporter.json(ScoringExporter.readFittedModel(fmi)).getBytes());
            // The kernel script is copied as it is now on disk, so the package scores exactly as
            // the kernel that fitted the model.
            put(zos, "ml_kernel.py", Files.readAllBytes(MLKernel.getScriptFile().toPath()));
            put(zos, "score.py", ScoringExporter.bytes(SCORE_PY));
        }
    }

    /**
     * Writes one complete entry; each entry is closed before the next putNextEntry, and the caller
     * closes the zip.
     */
    static void put(ZipOutputStream zos, String name, byte[] content) throws Exception {
        zos.putNextEntry(new ZipEntry(name));
        zos.write(content);
        zos.closeEntry();
    }
}
