/*
 * Plain carrier built fresh on each poll; progress is present only while the task runs, and error
 * only once it has failed.
 */
package com.daltetra.dip.futures;

import com.daltetra.common.server.APIError;

/**
 * The state of a background task as the API shows it; {@code result} is set once it is done and
 * the result is asked for.
 */
public class FutureResponse<T> {
    public String jobId;
    public String owner;
    public long startTime;
    public long runningTime;
    public boolean alive;
    public boolean aborted;
    public boolean hasResult;
    public T result;
    public APIError error;
    public FuturePayload payload;
    public FutureProgressStateSnapshot progress;
}
