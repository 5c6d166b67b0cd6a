/*
 * Serves two HTTP endpoints: one lists the SQL dialects available from the registry, and one turns
 * a JSON-encoded expression tree into SQL text. The translation endpoint parses the tree first,
 * then opens a read transaction in which it authenticates the caller, resolves the dialect,
 * generates the SQL and logs input and output sizes. Failures inside the transaction are logged
 * with the parsed tree and rethrown unchanged. The JSON result is written only after the
 * transaction has closed.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLDialectsRegistry;
import com.daltetra.dip.sql.queries.ExprDeserializer;
import com.daltetra.dip.sql.queries.QueryAst;
import com.daltetra.dip.sql.queries.SQLGenerationService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("/api/tintercom/sql-generation")
public class SQLGenerationIntercomController extends PublicAPIControllerBase {

    static {
        DKUtils.forceInit(ExprDeserializer.class);
        DKUtils.forceInit(ExprDeserializer.class);
    }

    @Autowired
    TransactionService transactionService;
    @Autowired
    SQLGenerationService sqlGenerationService;
    @Autowired
    MetaAuthService authService;

    private static Logger logger = Logger.getLogger("dku.intercom.sqlgeneration");

    @AuditNotNeeded
    @RequestMapping(value="/dialects")
    public void listDialects(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        SQLGenerationService.Dialects ret = new SQLGenerationService.Dialects(SQLDialectsRegistry.listAvailable());
        writeJSON(resp, ret);
    }

    @AuditNotNeeded
    @RequestMapping(value="/expr")
    public void generate(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String ast,
            @RequestParam(required=false) String dialect,
            @RequestParam(required=false) String connection) throws IOException, DKUSecurityException {
        // The trace guards keep the possibly large request string from being concatenated when
        // trace logging is off.
        if (logger.isTraceEnabled()) {
            logger.trace("Got object to translate: " + ast);
        }
        // Parsing happens outside the try block, so malformed JSON fails before authentication and
        // is not logged by the catch below.
        QueryAst.Expr expr = JSON.parse(ast, QueryAst.Expr.class);
        if (logger.isTraceEnabled()) {
            logger.trace("Parsed AST: " + JSON.log(expr));
        }
        SQLGenerationService.SQLTranslationResult ret;
        try (Transaction t = transactionService.beginRead()) {
            // The returned context is unused; the call is made so that a request without valid
            // credentials fails before any SQL is generated.
            authService.getTicketOrKey(req);
            // Both dialect and connection are optional request parameters; getDialect decides how
            // they combine.
            SQLDialect sqlDialect = sqlGenerationService.getDialect(dialect, connection);
            ret = sqlGenerationService.generateSQL(expr, sqlDialect);
            logger.info("AST successfully translated inputSize=" + ast.length() + " outputSize=" + ret.sql.length() + " dialect=" + sqlDialect.getId());
        } catch (Exception e) {
            logger.error("Failed to translate AST object=" + JSON.log(expr), e);
            // Rethrowing the caught Exception compiles because Java's precise rethrow limits it to
            // the checked exceptions the try body can throw.
            throw e;
        }
        writeJSON(resp, ret);
    }
}
