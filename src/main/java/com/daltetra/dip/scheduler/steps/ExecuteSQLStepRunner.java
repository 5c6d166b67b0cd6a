/*
 * Resolves the step's connection as the run's user inside a read transaction and checks that it is
 * an SQL connection. It then expands variables in the SQL text and executes that text once as one
 * JDBC statement. The open Statement is kept in a volatile field so that abort(), called from
 * another thread, can cancel it. The field is cleared in finally once execution ends. The report
 * gets either the number of rows read or the update count.
 */
package com.daltetra.dip.scheduler.steps;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.scheduler.scenarios.ScenarioRun;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;

/**
 * Scenario step that runs SQL on an SQL connection (PostgreSQL, MariaDB) over JDBC, as the run's
 * user; {@code ${var}} in it is replaced by the run's and the project's variables.
 */
public class ExecuteSQLStepRunner implements StepRunner {
    static DKULogger logger = DKULogger.getLogger("dku.scenarios.sql");

    public static class ExecuteSQLStepParams implements StepParams {
        public String connection;
        public String sql;
    }

    public static final StepMeta META = new StepMeta() {
        @Override
        public String getType() {
            return "exec_sql";
        }

        @Override
        public Class<? extends StepParams> paramsClass() {
            return ExecuteSQLStepParams.class;
        }

        @Override
        public StepRunner buildRunner(Scenario scenario, Step step) {
            return new ExecuteSQLStepRunner(step.getParamsAs(ExecuteSQLStepParams.class));
        }
    };

    @Autowired private ConnectionsDAO connectionsDAO;
    @Autowired private TransactionService transactionService;
    @Autowired private VariablesService variablesService;

    private final ExecuteSQLStepParams params;
    /**
     * Set only while the statement exists, from its creation to the end of the try; null before
     * and after, which abort() treats as nothing to cancel.
     */
    private volatile Statement statement;

    public ExecuteSQLStepRunner(ExecuteSQLStepParams params) {
        this.params = params;
    }

    @Override
    public void run(StepRun stepRun, ReportItem.StepDone reportItem) throws Exception {
        // Blank SQL fails before any connection is looked up.
        if (StringUtils.isBlank(params.sql)) throw new IllegalArgumentException("No SQL to run");
        ScenarioRun run = stepRun.getScenarioRun();
        DSSConnection c;
        try (Transaction t = transactionService.beginRead()) {
            c = connectionsDAO.getMandatoryConnection(run.getRunAsUser(), params.connection);
        }
        // The pattern variable binds the connection as AbstractSQLConnection only when the check
        // passes, so a non-SQL connection fails here before anything is opened.
        if (!(c instanceof AbstractSQLConnection sqlConnection)) throw new IllegalArgumentException("Connection " + params.connection + " is not an SQL connection");
        // The context holds both the project's variables and the run's variables for the expansion
        // below.
        VariablesContext vc = new VariablesContext(List.of(variablesService.getForProject(run.projectKey).getAllVariablesTyped(), run.getVariables()));
        // Unresolved references do not stop the step; the expanded text is what gets logged and
        // run.
        String sql = vc.expandAllowUnresolved(params.sql);
        stepRun.log("Running on connection " + params.connection + ":\n" + sql);
        // The Connection and the Statement are both closed by try-with-resources, whether
        // execution succeeds, fails or is cancelled.
        try (Connection conn = sqlConnection.getConnectionData_NT(run.getRunAsUser(), run.projectKey).open(); Statement st = conn.createStatement()) {
            statement = st;
            // execute returns true when the first result is a result set, such as from a SELECT,
            // and false for an update count or no result.
            boolean hasResultSet = st.execute(sql);
            long rows = 0;
            if (hasResultSet) {
                // Rows are counted, not kept: a query returning 3 rows reports rowsRead = 3.
                try (ResultSet rs = st.getResultSet()) {
                    while (rs.next()) rows++;
                }
                reportItem.details.addProperty("rowsRead", rows);
                stepRun.log("Read " + rows + " rows");
            } else {
                // JDBC answers -1 here when the statement produced no update count at all, and
                // that value is reported as is.
                reportItem.details.addProperty("updatedRows", st.getUpdateCount());
                stepRun.log("Updated " + st.getUpdateCount() + " rows");
            }
        } finally {
            statement = null;
        }
    }

    @Override
    public void abort() {
        // Read once into a local so the null check and the cancel use the same reference even if
        // run clears the field in between.
        Statement st = statement;
        if (st == null) return;
        try {
            st.cancel();
        } catch (SQLException e) {
            logger.warn("Cannot cancel the statement", e);
        }
    }
}
