/*
 * Plain report data; the Status constants are ordered by severity, from SUCCESS lowest to ERROR
 * highest, and the service relies on that order to keep the worst status.
 */
package com.daltetra.dip.projectstandards;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of running checks on a project; the last one of each project is kept.
 */
public class ProjectStandardsRunReport {
    public enum Status { SUCCESS, NOT_APPLICABLE, FAILED, ERROR }

    public String projectKey;
    public String scopeName;
    /**
     * The user or identifier from the auth context of the run.
     */
    public String runBy;
    /**
     * Epoch milliseconds: set before the project config is read and after the last check.
     */
    public long startTime;
    public long endTime;
    /** The worst status of the checks; SUCCESS when none ran. */
    public Status status = Status.SUCCESS;
    public List<CheckResult> results = new ArrayList<>();

    public static class CheckResult {
        public String checkId;
        public String checkName;
        public String checkElementType;
        public Status status;
        public String message;
        /** The objects that do not meet the check. */
        public List<String> failedItems = new ArrayList<>();
    }
}
