/*
 * Handles the static_file insight type. The file arrives base64-encoded as the payload, is decoded
 * and written under the insight's data directory. The content type in the params gives both the
 * kind of file and the description. StaticFileInsightHandler works on one insight and gives the
 * file path; the service's delete removes that path's parent directory.
 */
package com.daltetra.dip.dashboards.insights.staticfile;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;

import org.apache.commons.lang.StringUtils;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.dashboards.insights.InsightsRegistry;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.dashboards.model.InsightParams;

/**
 * An uploaded file shown as is (an image, a PDF, a page...). The file, sent base64-encoded as the
 * insight's payload, is kept as {@code insights-data/<KEY>/<id>/file} in the data directory.
 */
public class StaticFileInsightMeta implements InsightsRegistry.InsightMeta {
    public static class StaticFileInsightParams extends InsightParams {
        public String contentType;
        /** What kind of file it is, from its content type: image, pdf, html, text or other. */
        public String filetype;
    }

    public static class StaticFileInsightHandler {
        private final Insight insight;

        public StaticFileInsightHandler(Insight insight) {
            this.insight = insight;
        }

        /** The kind of file its content type gives; null when it has none. */
        public String getGenericType() {
            // Lower-cased first, so "Image/PNG" gives image; StringUtils.lowerCase keeps a null
            // content type as null, which the blank check then catches.
            String ct = StringUtils.lowerCase(insight.getParamsAs(StaticFileInsightParams.class).contentType);
            if (StringUtils.isBlank(ct)) return null;
            if (ct.startsWith("image/")) return "image";
            if (ct.equals("application/pdf")) return "pdf";
            // text/html is tested before the text/ prefix, or an HTML file would come out as text.
            if (ct.equals("text/html")) return "html";
            if (ct.startsWith("text/")) return "text";
            return "other";
        }

        public File getFile() {
            return ApplicationConfigurator.getFile("insights-data", insight.projectKey, insight.id, "file");
        }
    }

    @Override
    public Class<? extends InsightParams> paramsClass() {
        return StaticFileInsightParams.class;
    }

    @Override
    public void savePayload(Insight insight, String payload) throws IOException {
        byte[] content;
        try {
            // The MIME decoder skips line breaks and other characters outside the base64 alphabet,
            // so wrapped input decodes; malformed input still throws IllegalArgumentException,
            // rethrown with a clearer message.
            content = Base64.getMimeDecoder().decode(payload);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("The payload of a static file insight is its file, base64-encoded: " + e.getMessage(), e);
        }
        File f = new StaticFileInsightHandler(insight).getFile();
        // Creates the insights-data/<KEY>/<id> directory when it is missing; Files.write then
        // creates or truncates the file, so a new payload replaces the old one.
        Files.createDirectories(f.getParentFile().toPath());
        Files.write(f.toPath(), content);
    }

    @Override
    public String describe(Insight insight) {
        return "File (" + StringUtils.defaultString(insight.getParamsAs(StaticFileInsightParams.class).contentType, "no content type") + ")";
    }
}
