/*
 * Defines a background task, run through FutureThread with the caller's AuthCtx, that is meant to
 * export a model as a Snowflake function. getPayload labels the task with an action name and a
 * display name built from the model id and function name. execute always throws, naming the
 * function and the connection, so the task never produces a result and getResult is null.
 */
package com.daltetra.dip.scoring.exports.snowflake;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.connections.SnowflakeConnection;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureThread;
import com.daltetra.dip.security.AuthCtx;

/**
 * Exports a model as a permanent Java function of a Snowflake database. It needs the Snowflake JDBC driver, which
 * is not part of this program: the task fails saying so.
 */
public class SnowflakePermanentFunctionExportThread extends FutureThread<Void> {
    private final SnowflakeConnection connection;
    private final FullModelId fmi;
    private final String functionName;

    public SnowflakePermanentFunctionExportThread(AuthCtx authCtx, SnowflakeConnection connection, FullModelId fmi, String functionName) {
        super(authCtx);
        this.connection = connection;
        this.fmi = fmi;
        this.functionName = functionName;
    }

    @Override
    public FuturePayload getPayload() {
        FuturePayload p = new FuturePayload();
        p.action = "export-to-snowflake-function";
        p.displayName = "Export " + fmi + " as Snowflake function " + functionName;
        return p;
    }

    @Override
    public void execute() throws Exception {
        // The exception message is what the task reports as its failure.
        throw new IllegalStateException("Cannot create function " + functionName + " on " + connection.name + ": no Snowflake driver is installed");
    }

    @Override
    public Void getResult() {
        return null;
    }
}
