/*
 * Records one execution of a notebook cell: its SQL, who ran it, its state, timing, row count, any
 * error and the id of its background task.
 */
package com.daltetra.dip.sqlnotebooks;

/**
 * One run of a cell of a SQL notebook, in the notebook's history.
 */
public class SQLNotebookQuery {
    /** What the cell holds: SQL, run on the notebook's connection. */
    public enum QueryMode { SQL }

    public String id;
    public String sql;
    /** For instance RUNNING, DONE, FAILED, ABORTED. */
    public String state;
    public String runBy;
    public long runOn;
    public long totalTime;
    public long resultRows;
    public String errorMessage;
    /** The background task of the run; only those who may change the project see it. */
    public String futureId;
    public QueryMode mode;
}
