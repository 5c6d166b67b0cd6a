/*
 * Writes a dated JSON snapshot of the global usage summary into the data directory, one file per
 * local calendar day.
 */
package com.daltetra.dip.maintainance;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.springframework.stereotype.Service;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.activity.GlobalUsageSummaryBuilder;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.joda.time.LocalDate;

/**
 * Usage summary reports: the instance's usage summary of the day, kept as
 * {@code usage-summary-reports/<yyyy-MM-dd>.json} under the data directory.
 */
@Service
public class GenericUsageSummaryReportsService {
    private static final DKULogger logger = DKULogger.getLogger("dku.maintenance.usage");

    /** Builds the summary now and saves it as the report of the day, replacing an earlier one. */
    public void saveAll() throws IOException {
        GlobalUsageSummaryBuilder.GlobalUsageSummary summary = new GlobalUsageSummaryBuilder().buildGlobalSummary(true);
        // The file is named after the local date in ISO form, so a second run on the same day
        // overwrites the first report.
        File f = ApplicationConfigurator.getFile("usage-summary-reports", LocalDate.now() + ".json");
        // Creates the report folder on the first run.
        Files.createDirectories(f.getParentFile().toPath());
        Files.writeString(f.toPath(), JSON.pretty(summary), StandardCharsets.UTF_8);
        logger.info("Saved usage summary report " + f);
    }
}
