package com.daltetra.dip.server.services.dataquality;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.metrics.checks.AbstractCheckContext.CheckOutcome;
import com.daltetra.dip.server.services.ReadOnlyJobsInternalDB;

/**
 * Summaries of the data-quality results of a project's datasets.
 */
@Service
public class DataQualitySummaryService {
    @Autowired private ReadOnlyJobsInternalDB jobsInternalDB;

    /** The data-quality status of a project on one day (UTC): the worst outcome, and each dataset's. */
    public static class DataQualityDailyProjectStatusAPI {
        public String day;
        public CheckOutcome outcome = CheckOutcome.EMPTY;
        public Map<String, CheckOutcome> datasetsOutcomes = new TreeMap<>();
    }

    /** The datasets, by name, whose rule set is enabled and has rules. */
    public Map<String, SerializedDataset> filterDatasetsWithValidRuleset(List<SerializedDataset> datasets) {
        Map<String, SerializedDataset> ret = new LinkedHashMap<>();
        for (SerializedDataset sd : datasets) {
            SerializedDataset.DataQualityRuleSet rs = sd.getDataQualityRuleSet();
            if (rs != null && rs.enabled && !rs.getRules().isEmpty()) ret.put(sd.getId(), sd);
        }
        return ret;
    }

    /** The days between the times that have results, oldest first; a dataset's day gets its worst outcome of that day. */
    public List<DataQualityDailyProjectStatusAPI> getPublicAPIProjectHistoryBetweenDays(String projectKey, long start, long end, List<SerializedDataset> datasets) throws Exception {
        Map<String, SerializedDataset> valid = filterDatasetsWithValidRuleset(datasets);
        TreeMap<LocalDate, DataQualityDailyProjectStatusAPI> days = new TreeMap<>();
        for (ReadOnlyJobsInternalDB.DataQualityPoint p : jobsInternalDB.getDataQualityPoints(projectKey, start, end)) {
            if (!valid.containsKey(p.objectId)) continue;
            LocalDate day = Instant.ofEpochMilli(p.time).atZone(ZoneOffset.UTC).toLocalDate();
            DataQualityDailyProjectStatusAPI s = days.computeIfAbsent(day, d -> {
                DataQualityDailyProjectStatusAPI n = new DataQualityDailyProjectStatusAPI();
                n.day = d.toString();
                return n;
            });
            s.datasetsOutcomes.merge(p.objectId, p.outcome, CheckOutcome::worst);
            s.outcome = s.outcome.worst(p.outcome);
        }
        return new ArrayList<>(days.values());
    }

    /** The start (UTC midnight, in ms) of the day of the time. */
    public long computeDay(long time) {
        return Instant.ofEpochMilli(time).atZone(ZoneOffset.UTC).toLocalDate().atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
    }
}
