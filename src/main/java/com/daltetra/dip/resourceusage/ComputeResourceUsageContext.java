/*
 * Records per thread who work is done for. Factory methods fix the kind, user, project and
 * dataset, and callers add the origin and the macro or scenario ids. The package-private
 * setInThread stores the context in a ThreadLocal, which the reporting service and the ticket
 * utils read, and which CurrentComputeResourceUsageContext uses to move a context between threads.
 * reportAndClear takes the context off the thread before logging, so each context is logged at
 * most once and the thread's next work does not inherit it.
 */
package com.daltetra.dip.resourceusage;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;

/**
 * Who a piece of work is done for, and on what: the request's thread carries it so that the work
 * it does (reading, clearing data) is reported against the caller and the dataset.
 */
public class ComputeResourceUsageContext {
    static DKULogger logger = DKULogger.getLogger("dku.resourceusage");
    /**
     * Holds one context per thread; it stays until it is replaced, removed or set to null.
     */
    private static final ThreadLocal<ComputeResourceUsageContext> CURRENT = new ThreadLocal<>();

    public enum Kind { READ_DATA, CLEAR_DATASET, MACRO, LLM_API, CALL }

    /**
     * Fixed at construction; fields that do not apply to a kind are null, e.g. forCall leaves
     * projectKey and datasetName null.
     */
    public final Kind kind;
    public final String user;
    public final String projectKey;
    public final String datasetName;
    /** The request that started the work. */
    public String origin;
    /** For a macro run: the macro, and the scenario step that runs it, if any. */
    public String macroId;
    public String scenarioId;
    public String scenarioRunId;
    public String stepId;

    private ComputeResourceUsageContext(Kind kind, String user, String projectKey, String datasetName) {
        this.kind = kind;
        this.user = user;
        this.projectKey = projectKey;
        this.datasetName = datasetName;
    }

    public static ComputeResourceUsageContext forReadData(String user, String projectKey, String datasetName) {
        return new ComputeResourceUsageContext(Kind.READ_DATA, user, projectKey, datasetName);
    }

    public static ComputeResourceUsageContext forDatasetClearing(String user, String projectKey, String datasetName) {
        return new ComputeResourceUsageContext(Kind.CLEAR_DATASET, user, projectKey, datasetName);
    }

    /** Work of an API call for the user, on no dataset in particular. */
    public static ComputeResourceUsageContext forCall(String user) {
        return new ComputeResourceUsageContext(Kind.CALL, user, null, null);
    }

    public static ComputeResourceUsageContext forMacro(AuthCtx authCtx, String macroId, String projectKey,
                                                       String scenarioId, String scenarioRunId, String stepId) {
        // The user comes from getAssociatedDSSUserOrIdentifier; a macro names no dataset, so
        // datasetName stays null.
        ComputeResourceUsageContext ctx = new ComputeResourceUsageContext(Kind.MACRO, authCtx.getAssociatedDSSUserOrIdentifier(), projectKey, null);
        ctx.macroId = macroId;
        ctx.scenarioId = scenarioId;
        ctx.scenarioRunId = scenarioRunId;
        ctx.stepId = stepId;
        return ctx;
    }

    /** LLM queries of the public API, by the caller in the project. */
    public static ComputeResourceUsageContext forLLMAPI(AuthCtx authCtx, String projectKey) {
        return new ComputeResourceUsageContext(Kind.LLM_API, authCtx.getAssociatedDSSUserOrIdentifier(), projectKey, null);
    }

    /**
     * Package-private: only code in this package reads or sets the thread's context directly.
     */
    static ComputeResourceUsageContext getInThread() {
        return CURRENT.get();
    }

    static void setInThread(ComputeResourceUsageContext ctx) {
        CURRENT.set(ctx);
    }

    /** Reports work done in the thread's context, and leaves the thread without one. */
    public static void reportAndClear(String what) {
        // The context is read and then removed before logging, so the thread is left without a
        // context even when there was nothing to report.
        ComputeResourceUsageContext ctx = CURRENT.get();
        CURRENT.remove();
        if (ctx != null) {
            // Parts that are missing print as null, e.g. "Usage CALL by u1 on null.null (GET
            // /api/x): ...".
            logger.info("Usage " + ctx.kind + " by " + ctx.user + " on " + ctx.projectKey + "." + ctx.datasetName + " (" + ctx.origin + "): " + what);
        }
    }
}
