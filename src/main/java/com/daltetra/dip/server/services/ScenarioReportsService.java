/*
 * Builds, for a range of days, each given scenario's map from day to the outcome of that day's
 * last run and the number of runs. Runs are read from the jobs database on every call, so nothing
 * is cached. Only the date parts of the bounds are used, and run start times are grouped by their
 * local date.
 */
package com.daltetra.dip.server.services;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.scheduler.scenarios.ScenarioRun;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.dss.shadelib.org.joda.time.LocalDate;

/**
 * Outcomes of scenario runs, day by day.
 */
@Service
public class ScenarioReportsService {
    @Autowired private ReadOnlyJobsInternalDB jobsDB;

    public static class DayReport {
        public String from;
        public String to;
        public List<ScenarioDays> scenarios = new ArrayList<>();
    }

    /** A scenario's days with runs: the outcome of the day's last run, and how many ran. */
    public static class ScenarioDays {
        public String projectKey;
        public String scenarioId;
        public String name;
        /**
         * Keyed by the day as yyyy-MM-dd, in the order the runs come back from the database.
         */
        public Map<String, DayOutcome> days = new LinkedHashMap<>();
    }

    public static class DayOutcome {
        public String outcome;
        public String lastRunId;
        public int runs;
    }

    /**
     * The outcomes of the scenarios' runs started from the first day to the last (both whole, in the
     * server's time zone); scenarios with no run then are left out unless asked for.
     */
    public DayReport getDayReport_NT(DateTime fromDate, DateTime toDate, List<Scenario> scenarios, boolean includeOutOfDatesScenarios) throws Exception {
        // The time of day in the bounds is dropped; only the days count.
        LocalDate from = fromDate.toLocalDate();
        LocalDate to = toDate.toLocalDate();
        DayReport ret = new DayReport();
        ret.from = from.toString();
        ret.to = to.toString();
        for (Scenario s : scenarios) {
            ScenarioDays sd = new ScenarioDays();
            sd.projectKey = s.projectKey;
            sd.scenarioId = s.id;
            sd.name = s.name;
            // The range runs from the start of the first day to the start of the day after the
            // last, so the last day counts as a whole.
            for (ScenarioRun r : jobsDB.getScenarioRunsBetween(s.projectKey, s.id, from.toDateTimeAtStartOfDay().getMillis(),
                    to.plusDays(1).toDateTimeAtStartOfDay().getMillis())) {
                // Each run overwrites its day's outcome and run id, so the day keeps the last run
                // that the database returned for it, while the run count adds them all up.
                DayOutcome d = sd.days.computeIfAbsent(new DateTime(r.start).toLocalDate().toString(), k -> new DayOutcome());
                d.runs++;
                // An end of 0 marks a run that has not ended.
                d.outcome = r.end == 0 ? "RUNNING" : r.outcome;
                d.lastRunId = r.runId;
            }
            if (!sd.days.isEmpty() || includeOutOfDatesScenarios) ret.scenarios.add(sd);
        }
        return ret;
    }

    /** Reports are read from the jobs database on each call, so none is cached: nothing to drop. */
    public void invalidateCachedReports() {
    }
}
