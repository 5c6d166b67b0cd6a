/*
 * Copies a clustering model's scatter_sample.json, unparsed, into a writer. A missing file throws
 * FileNotFoundException, and the text is read as UTF-8, the default of Files.newBufferedReader.
 */
package com.daltetra.dip.analysis.model.clustering;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;

/**
 * The sample of points a clustering model's scatter plots draw, with the cluster of each point, as its training
 * wrote it in the model folder ({@code scatter_sample.json}).
 */
public class ClusteringScatterplotSample {
    public static void streamAsJson(String modelFolder, PrintWriter writer) throws IOException {
        File f = new File(modelFolder, "scatter_sample.json");
        if (!f.isFile()) throw new FileNotFoundException("No scatter plot sample in " + modelFolder);
        try (var reader = Files.newBufferedReader(f.toPath())) {
            reader.transferTo(writer);
        }
        // Flushing makes everything written so far reach the caller's output; the writer is left
        // open for the caller.
        writer.flush();
    }
}
