/*
 * Builds the project-level data-quality views: a day-by-day history of outcomes and a per-dataset
 * status for the UI. Both first narrow the given datasets with filterDatasetsWithValidRuleset and
 * then join them with points read through jobsInternalDB. A dataset without an enabled, non-empty
 * rule set therefore never appears, even if points exist for it. Outcomes are combined with
 * CheckOutcome.worst, starting from EMPTY.
 */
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
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.metrics.checks.AbstractCheckContext.CheckOutcome;
import com.daltetra.dip.security.model.PublicUser;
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
        // Keyed by dataset id in list order. A repeated id keeps its first position but holds the
        // later dataset.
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
        // A TreeMap on LocalDate keeps the days in date order, which gives the oldest-first list.
        // Days with no kept point do not appear at all.
        TreeMap<LocalDate, DataQualityDailyProjectStatusAPI> days = new TreeMap<>();
        for (ReadOnlyJobsInternalDB.DataQualityPoint p : jobsInternalDB.getDataQualityPoints(projectKey, start, end)) {
            if (!valid.containsKey(p.objectId)) continue;
            // Days are UTC calendar days, whatever the server's time zone.
            LocalDate day = Instant.ofEpochMilli(p.time).atZone(ZoneOffset.UTC).toLocalDate();
            DataQualityDailyProjectStatusAPI s = days.computeIfAbsent(day, d -> {
                DataQualityDailyProjectStatusAPI n = new DataQualityDailyProjectStatusAPI();
                n.day = d.toString();
                return n;
            });
            // Each dataset keeps the worst of its points of that day, and the day's outcome folds
            // in every point the same way. Example: points a=x and then a=y on one day store a as
            // x.worst(y).
            s.datasetsOutcomes.merge(p.objectId, p.outcome, CheckOutcome::worst);
            s.outcome = s.outcome.worst(p.outcome);
        }
        return new ArrayList<>(days.values());
    }

    /** The last data-quality outcome of a dataset and when it was computed (0: never). */
    public static class UIDatasetQuality {
        public CheckOutcome lastOutcome = CheckOutcome.EMPTY;
        public long lastRunDate;
    }

    /** A dataset of a project with rules: whether it is monitored, its enabled rules and its last outcome. */
    public static class UIDProjectDatasetDataQuality {
        public String datasetName;
        public boolean monitored;
        public int numberEnabledRules;
        public UIDatasetQuality datasetQuality = new UIDatasetQuality();
    }

    /** The data quality of a project: its datasets with rules, and when rules last ran on any (0: never). */
    public static class UIProjectDataQuality {
        public String projectKey;
        public String projectName;
        public PublicUser owner;
        public boolean hasDataset;
        public long lastRunRuleDate;
        public List<UIDProjectDatasetDataQuality> items = new ArrayList<>();
    }

    /** The data-quality status of the project's datasets that have an enabled rule set, from the jobs database. */
    public UIProjectDataQuality getProjectStatus_NT(SerializedProject project, List<SerializedDataset> datasets, PublicUser owner, String projectKey) throws Exception {
        UIProjectDataQuality ret = new UIProjectDataQuality();
        ret.projectKey = projectKey;
        ret.projectName = project == null ? null : project.name;
        ret.owner = owner;
        // Counts every given dataset, including those the filter below drops.
        ret.hasDataset = !datasets.isEmpty();
        // Read once for the whole project, then looked up by dataset id for each item.
        Map<String, ReadOnlyJobsInternalDB.DataQualityLastObjectPoint> last = jobsInternalDB.getLastDataQualityObjectStatusesForProject(projectKey);
        for (SerializedDataset sd : filterDatasetsWithValidRuleset(datasets).values()) {
            UIDProjectDatasetDataQuality item = new UIDProjectDatasetDataQuality();
            item.datasetName = sd.getId();
            // getDataQualityRuleSet is not null here, because the filter kept only datasets that
            // have a rule set.
            item.monitored = sd.getDataQualityRuleSet().monitor;
            // Counts only rules flagged enabled, so it can be 0 even though the rule set is not
            // empty.
            item.numberEnabledRules = (int) sd.getDataQualityRuleSet().getRules().stream().filter(r -> r.enabled).count();
            ReadOnlyJobsInternalDB.DataQualityLastObjectPoint p = last.get(sd.getId());
            // A dataset with no recorded point keeps lastOutcome EMPTY and lastRunDate 0 and does
            // not move lastRunRuleDate. lastRunRuleDate stays 0 when no dataset has a point.
            if (p != null && p.last != null) {
                item.datasetQuality.lastOutcome = p.last.outcome;
                item.datasetQuality.lastRunDate = p.last.time;
                ret.lastRunRuleDate = Math.max(ret.lastRunRuleDate, p.last.time);
            }
            ret.items.add(item);
        }
        return ret;
    }

    /** The start (UTC midnight, in ms) of the day of the time. */
    public long computeDay(long time) {
        // Example: 1_700_000_000_000 falls on day 19675 since the epoch, so it gives 19675 *
        // 86_400_000 = 1_699_920_000_000. LocalDate rounds down for negative times too, so -1
        // gives -86_400_000.
        return Instant.ofEpochMilli(time).atZone(ZoneOffset.UTC).toLocalDate().atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
    }
}
