/*
 * reportComplete finishes a ComputeResourceUsage: it takes the thread's context when none is set
 * and stamps the report time. It then sends the JSON to the usage logger and appends it as one
 * line to the file under the base folder, creating the run folder if needed.
 */
package com.daltetra.dip.resourceusage;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.springframework.stereotype.Service;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

/**
 * Reports the usage of finished work: one JSON line per report in {@code run/resource-usage.log},
 * attributed to the usage context of the thread.
 */
@Service
public class ComputeResourceUsageReportingService {
    static DKULogger logger = DKULogger.getLogger("dku.resourceusage");

    /**
     * Synchronized, so reports from several threads that go through this service are appended one
     * whole line at a time.
     */
    public synchronized void reportComplete(ComputeResourceUsage cru) {
        // A context set by the caller wins over the thread's; with neither, context stays null in
        // the report.
        if (cru.context == null) cru.context = ComputeResourceUsageContext.getInThread();
        cru.reportedAt = System.currentTimeMillis();
        String line = JSON.json(cru);
        logger.info("Usage: " + line);
        File f = new File(DKUApp.getBaseFolderF(), "run/resource-usage.log");
        try {
            f.getParentFile().mkdirs();
            Files.writeString(f.toPath(), line + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            // A write error is logged, not thrown, so the caller carries on with the usage only in
            // the logger.
            logger.warn("Cannot write usage report to " + f, e);
        }
    }
}
