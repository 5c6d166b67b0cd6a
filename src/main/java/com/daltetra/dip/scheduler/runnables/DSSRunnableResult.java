/*
 * Carries one macro run's outcome: type copies the macro's declared result type, and at most one
 * of data, error and failure is set, with data null when the macro returned nothing.
 */
package com.daltetra.dip.scheduler.runnables;

import com.daltetra.dip.scheduler.reports.ReportTargetItem;
import com.daltetra.dip.warnings.WarningsContext.SerializedThrowable;

/**
 * What a macro run gave: its data, of the macro's result type, or the error its code raised, or the
 * failure of the run itself (its process ended without an answer).
 */
public class DSSRunnableResult {
    public enum ResultType { NONE, HTML, URL, FILE, FOLDER_FILE, JSON_OBJECT, RESULT_TABLE }

    public ResultType type;
    public ReportTargetItem data;
    public SerializedThrowable error;
    public SerializedThrowable failure;
}
