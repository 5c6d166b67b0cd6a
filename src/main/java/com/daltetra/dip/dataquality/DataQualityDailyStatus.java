/*
 * Holds one day's data-quality status of a dataset, as a plain field holder.
 */
package com.daltetra.dip.dataquality;

import com.daltetra.dip.metrics.checks.AbstractCheckContext;

/**
 * The data-quality status of a dataset over one day (UTC): the worst outcome of the day's runs, and the last of them.
 */
public class DataQualityDailyStatus {
    /** The start of the day (UTC midnight), in ms. */
    public long day;
    public AbstractCheckContext.CheckOutcome outcome;
    public AbstractCheckContext.CheckOutcome lastOutcome;
    public long lastRunTime;
}
