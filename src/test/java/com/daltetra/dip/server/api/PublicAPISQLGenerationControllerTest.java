/*
 * Checks the public SQL generation routes, which turn a JSON expression tree into SQL text for a
 * dialect. The dialect is either named directly or taken from a connection. Setup starts the
 * backend and registers the PostgreSQL connection that the connection-based target relies on. The
 * sql helper sends each tree and returns the generated text, so each test only states a tree, a
 * target and the expected SQL. Error cases assert status codes only.
 */
package com.daltetra.dip.server.api;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.daltetra.dip.BackendHarness;

class PublicAPISQLGenerationControllerTest {
    static final String G = "/publicapi/sql-generation/";
    /**
     * An AND of two comparisons: an equality whose string constant holds a single quote, and a
     * greater-than on a table-qualified column. Together they show how each dialect quotes strings
     * and identifiers.
     */
    static final String FILTER = "{\"type\":\"OPERATOR\",\"op\":\"AND\",\"args\":["
            + "{\"type\":\"OPERATOR\",\"op\":\"EQ\",\"args\":[{\"type\":\"COLUMN\",\"name\":\"name\"},{\"type\":\"CONSTANT\",\"value\":\"O'Brien\"}]},"
            + "{\"type\":\"OPERATOR\",\"op\":\"GT\",\"args\":[{\"type\":\"COLUMN\",\"table\":\"p\",\"name\":\"age\"},{\"type\":\"CONSTANT\",\"value\":30}]}]}";
    /**
     * A CASE with one IS_NULL branch. Its else concatenates a three-character substring with a
     * year cast to string, which each dialect spells with different functions and cast types.
     */
    static final String LABEL = "{\"type\":\"CASE\",\"whens\":[{\"when\":{\"type\":\"OPERATOR\",\"op\":\"IS_NULL\",\"args\":[{\"type\":\"COLUMN\",\"name\":\"city\"}]},"
            + "\"then\":{\"type\":\"CONSTANT\",\"value\":\"?\"}}],\"elseValue\":{\"type\":\"OPERATOR\",\"op\":\"CONCAT\",\"args\":["
            + "{\"type\":\"FUNCTION\",\"name\":\"SUBSTRING\",\"args\":[{\"type\":\"COLUMN\",\"name\":\"city\"},{\"type\":\"CONSTANT\",\"value\":1},{\"type\":\"CONSTANT\",\"value\":3}]},"
            + "{\"type\":\"CAST\",\"to\":\"STRING\",\"expr\":{\"type\":\"FUNCTION\",\"name\":\"YEAR\",\"args\":[{\"type\":\"COLUMN\",\"name\":\"since\"}]}}]}}";

    @BeforeAll
    static void start() throws Exception {
        BackendHarness.start();
        BackendHarness.createPostgreSQLConnection("sqlgen-pg");
    }

    /**
     * target is a raw query fragment such as dialect=MySQL or connection=sqlgen-pg, appended
     * unencoded after the encoded ast. Any answer other than 200 fails with the body as the
     * message.
     */
    static String sql(String base, String ast, String target) throws Exception {
        BackendHarness.Response r = call("GET", base + "expr?ast=" + URLEncoder.encode(ast, StandardCharsets.UTF_8) + "&" + target, adminKey(), null);
        assertEquals(200, r.status(), r.body());
        return r.json().get("sql").getAsString();
    }

    @Test
    void translateForPostgreSQLAndMySQL() throws Exception {
        // PostgreSQL doubles the quote inside the literal and uses double-quoted identifiers.
        // MySQL escapes the quote with a backslash and uses backticks. Both wrap every operator in
        // parentheses.
        assertEquals("((\"name\" = 'O''Brien') AND (\"p\".\"age\" > 30))", sql(G, FILTER, "dialect=PostgreSQL"));
        assertEquals("((`name` = 'O\\'Brien') AND (`p`.`age` > 30))", sql(G, FILTER, "dialect=MySQL"));
        // The target is the connection from setup, so the PostgreSQL forms are expected: SUBSTRING
        // FROM FOR, EXTRACT and a cast to text.
        assertEquals("CASE WHEN (\"city\" IS NULL) THEN '?' ELSE (SUBSTRING(\"city\" FROM 1 FOR 3) || CAST(EXTRACT(YEAR FROM \"since\") AS text)) END",
                sql(G, LABEL, "connection=sqlgen-pg"));
        // Goes through the second route with a lowercase dialect name, which still resolves to
        // MySQL: CONCAT, SUBSTR and a cast to CHAR.
        assertEquals("CASE WHEN (`city` IS NULL) THEN '?' ELSE CONCAT(SUBSTR(`city`, 1, 3), CAST(YEAR(`since`) AS CHAR)) END",
                sql("/api/tintercom/sql-generation/", LABEL, "dialect=mysql"));
    }

    @Test
    void listDialects() throws Exception {
        // No key is sent, yet the dialect list answers 200.
        BackendHarness.Response r = call("GET", G + "dialects", null, null);
        assertEquals(200, r.status(), r.body());
        assertTrue(r.body().contains("\"id\":\"PostgreSQL\"") && r.body().contains("\"id\":\"MySQL\"") && r.body().contains("\"id\":\"Hive\""), r.body());
    }

    @Test
    void badExpressionsAndTargets() throws Exception {
        String eq = "{\"type\":\"OPERATOR\",\"op\":\"EQ\",\"args\":[{\"type\":\"COLUMN\",\"name\":\"a\"}]}";
        // An EQ with only one argument is rejected with 400, as is a cast to BOOLEAN for MySQL.
        assertEquals(400, call("GET", G + "expr?dialect=Hive&ast=" + URLEncoder.encode(eq, StandardCharsets.UTF_8), adminKey(), null).status());
        String cast = "{\"type\":\"CAST\",\"to\":\"BOOLEAN\",\"expr\":{\"type\":\"COLUMN\",\"name\":\"a\"}}";
        assertEquals(400, call("GET", G + "expr?dialect=MySQL&ast=" + URLEncoder.encode(cast, StandardCharsets.UTF_8), adminKey(), null).status());
        String col = URLEncoder.encode("{\"type\":\"COLUMN\",\"name\":\"a\"}", StandardCharsets.UTF_8);
        // An unknown dialect answers 404 and a missing target 400. An ast that is only an opening
        // brace answers 400, and a call without a key answers 403.
        assertEquals(404, call("GET", G + "expr?dialect=Oracle9&ast=" + col, adminKey(), null).status());
        assertEquals(400, call("GET", G + "expr?ast=" + col, adminKey(), null).status());
        assertEquals(400, call("GET", G + "expr?dialect=Hive&ast=%7B", adminKey(), null).status());
        assertEquals(403, call("GET", G + "expr?dialect=Hive&ast=" + col, null, null).status());
    }
}
