/*
 * Translates client-built expression trees into SQL and lists the SQL dialects that can be
 * targeted. The generate endpoint parses a JSON AST, authenticates the caller in a read
 * transaction, resolves a dialect from an optional dialect name or connection, and writes the
 * translation result as JSON. The static block initializes ExprDeserializer when this controller
 * class loads, ahead of any parsing.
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
@RequestMapping("/publicapi/sql-generation")
public class PublicAPISQLGenerationController extends PublicAPIControllerBase {

    static {
        DKUtils.forceInit(ExprDeserializer.class);
    }

    @Autowired
    TransactionService transactionService;

    @Autowired
    SQLGenerationService sqlGenerationService;

    @Autowired
    MetaAuthService authService;

    private static Logger logger = Logger.getLogger("dku.publicapi.sqlgeneration");

    @AuditNotNeeded
    @RequestMapping("/dialects")
    public void listDialects(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // The dialect list comes straight from the registry and is wrapped for JSON output. No
        // authentication call is made on this path.
        SQLGenerationService.Dialects ret = new SQLGenerationService.Dialects(SQLDialectsRegistry.listAvailable());
        writeJSON(resp, ret);
    }

    @AuditNotNeeded
    @RequestMapping("/expr")
    public void generate(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String ast, @RequestParam(required = false) String dialect,
            @RequestParam(required = false) String connection) throws IOException, DKUSecurityException {
        // The trace guards avoid building the raw and re-serialized AST strings unless trace
        // logging is on.
        if (logger.isTraceEnabled()) logger.trace("Got object to translate: " + ast);
        // The AST is parsed before the transaction and authentication, so a malformed ast fails
        // before the caller is checked.
        QueryAst.Expr expr = JSON.parse(ast, QueryAst.Expr.class);
        if (logger.isTraceEnabled()) logger.trace("Parsed AST: " + JSON.toJsonObject(expr));

        SQLGenerationService.SQLTranslationResult ret;
        try (Transaction t = transactionService.beginRead()) {
            authService.getTicketOrKey(req);
            // Both dialect and connection are optional, and how the service picks a dialect from
            // them is left to SQLGenerationService.
            SQLDialect sqlDialect = sqlGenerationService.getDialect(dialect, connection);
            ret = sqlGenerationService.generateSQL(expr, sqlDialect);
        }
        writeJSON(resp, ret);
    }

}
