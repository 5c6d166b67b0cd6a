/*
 * Sends one ScoringExport as an HTTP file download. exportTo sets the content type and attachment
 * header from the export, streams the body through writeTo, and logs the file name with a random
 * id. Formats share the helpers: readFittedModel is the trained-state gate, bytes encodes text as
 * UTF-8, and json pretty-prints the model.
 */
package com.daltetra.dip.scoring.exports;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.RandomStringUtils;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.license.LicenseRestrictionException;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

/**
 * Sends a trained model in a scoring format (PMML, Java jar, Python, MLflow) as a file download. Model exports are a
 * licensed feature: every export starts with {@link #checkExportLicenced()}.
 */
public class ScoringExporter {
    static DKULogger logger = DKULogger.getLogger("dku.scoring.exports");

    /** One export format of a model. */
    public interface ScoringExport {
        String getFileName();

        String getContentType();

        void writeTo(OutputStream os) throws Exception;
    }

    /**
     * Sixteen random letters and digits per exporter; only used in the log line to tell exports
     * apart.
     */
    public final String exportId = RandomStringUtils.randomAlphanumeric(16);
    private final ScoringExport export;

    public ScoringExporter(ScoringExport export) {
        this.export = export;
    }

    /** Fails unless the instance's licence allows model exports. */
    public static void checkExportLicenced() throws DKUSecurityException {
        // Reads the licence's feature status from the Spring context on every call, so licence
        // changes apply without a restart.
        if (!SpringUtils.getBean(LicenseEnforcementService.class).getFeaturesStatus().modelsExportAllowed) {
            throw new LicenseRestrictionException("Model export is not available in your license");
        }
    }

    public void exportTo(HttpServletResponse resp) throws Exception {
        // Headers are set before the body is written because they cannot change once the response
        // is committed.
        resp.setContentType(export.getContentType());
        resp.setHeader("Content-Disposition", "attachment; filename=\"" + export.getFileName() + "\"");
        // The response stream is closed even when writeTo fails; the log line is only written
        // after a complete write.
        try (OutputStream os = resp.getOutputStream()) {
            export.writeTo(os);
        }
        logger.info("Exported model as " + export.getFileName() + " (export " + exportId + ")");
    }

    /** The kernel's fitted model of a trained model; fails unless its training succeeded. */
    public static JsonObject readFittedModel(FullModelId fmi) throws IOException {
        JsonObject ti = fmi.getTrainInfo();
        // The train info's state must be exactly "DONE"; a failed or running training throws here,
        // before model.json is read.
        if (!"DONE".equals(ti.get("state").getAsString())) throw new IllegalStateException("Model " + fmi + " is not trained");
        return fmi.parseModelFile("model.json", JsonObject.class);
    }

    static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    static String json(JsonObject o) {
        return JSON.pretty(o);
    }
}
