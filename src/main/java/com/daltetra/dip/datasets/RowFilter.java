/*
 * Compiles a filter expression once, in the constructor, into a tree of lambdas, then tests string
 * rows against it. A recursive-descent parser shares the cursor pos: parseOr calls parseAnd, which
 * calls parseComparison, which re-enters parseOr for parentheses, so && binds tighter than ||.
 * Columns are resolved to indexes at parse time, so rows must follow the order of the list given
 * to parse, and an unknown column fails before any row is tested.
 */
package com.daltetra.dip.datasets;

import java.util.List;

import com.daltetra.dip.utils.ErrorContext;

/**
 * A filter on rows: comparisons of a column with a value ({@code ==, !=, <, <=, >, >=}; the value a
 * number, or text between quotes), joined by {@code &&} and {@code ||}, with parentheses. Two numbers
 * compare as numbers, anything else as text; a missing value equals only {@code ''}.
 */
public class RowFilter {
    private interface Node {
        boolean test(String[] row);
    }

    private final String text;
    private final List<String> columns;
    private int pos;
    private final Node root;

    private RowFilter(String text, List<String> columns) {
        this.text = text;
        this.columns = columns;
        this.root = parseOr();
        skipSpaces();
        // Input left over after a full expression is rejected, so "a==1 b==2" fails instead of
        // testing only a==1.
        if (pos != text.length()) throw error("unexpected '" + text.substring(pos) + "'");
    }

    /** Fails (bad argument) on an expression it cannot read or a column the rows do not have. */
    public static RowFilter parse(String expression, List<String> columns) {
        return new RowFilter(expression, columns);
    }

    public boolean test(String[] row) {
        return root.test(row);
    }

    private IllegalArgumentException error(String what) {
        return ErrorContext.iaef("Invalid filter '%s': %s", text, what);
    }

    private void skipSpaces() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
    }

    /**
     * Leaves pos past any skipped spaces even when the token does not match; pos never moves back.
     */
    private boolean eat(String token) {
        skipSpaces();
        if (text.startsWith(token, pos)) {
            pos += token.length();
            return true;
        }
        return false;
    }

    private Node parseOr() {
        Node left = parseAnd();
        while (eat("||")) {
            // l and r are copies because left is reassigned and lambdas capture only effectively
            // final locals; a||b||c groups as (a||b)||c.
            Node l = left, r = parseAnd();
            left = row -> l.test(row) || r.test(row);
        }
        return left;
    }

    /**
     * In "a==1 || b==2 && c==3" this level takes b==2 && c==3, giving a==1 || (b==2 && c==3).
     */
    private Node parseAnd() {
        Node left = parseComparison();
        while (eat("&&")) {
            Node l = left, r = parseComparison();
            left = row -> l.test(row) && r.test(row);
        }
        return left;
    }

    private Node parseComparison() {
        if (eat("(")) {
            Node inner = parseOr();
            if (!eat(")")) throw error("missing ')'");
            return inner;
        }
        skipSpaces();
        int start = pos;
        while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_')) pos++;
        String column = text.substring(start, pos);
        if (column.isEmpty()) throw error("a column name is expected at position " + start);
        int index = columns.indexOf(column);
        if (index < 0) throw error("unknown column '" + column + "'");
        String op = null;
        // Two-character operators are tried first, else "<=" would match "<" and leave "=" as a
        // bad value.
        for (String candidate : new String[] {"==", "!=", "<=", ">=", "<", ">"}) {
            if (eat(candidate)) {
                op = candidate;
                break;
            }
        }
        if (op == null) throw error("a comparison is expected after " + column);
        String value = parseValue();
        String o = op;
        return row -> {
            // The empty string never parses as a number, so a missing cell always compares as
            // text.
            String v = index < row.length && row[index] != null ? row[index] : "";
            int c = compare(v, value);
            switch (o) {
                case "==": return c == 0;
                case "!=": return c != 0;
                case "<": return c < 0;
                case "<=": return c <= 0;
                case ">": return c > 0;
                default: return c >= 0;
            }
        };
    }

    private String parseValue() {
        skipSpaces();
        if (pos < text.length() && (text.charAt(pos) == '\'' || text.charAt(pos) == '"')) {
            char q = text.charAt(pos);
            // There are no escapes: a single-quoted text may hold double quotes but never a single
            // quote, and the reverse.
            int end = text.indexOf(q, pos + 1);
            if (end < 0) throw error("unterminated text value");
            String v = text.substring(pos + 1, end);
            pos = end + 1;
            return v;
        }
        int start = pos;
        while (pos < text.length() && "+-.0123456789eE".indexOf(text.charAt(pos)) >= 0) pos++;
        String v = text.substring(start, pos);
        if (v.isEmpty()) throw error("a value is expected at position " + start);
        try {
            Double.parseDouble(v);
        } catch (NumberFormatException e) {
            throw error("not a number: " + v);
        }
        return v;
    }

    /**
     * Compares numerically only when both sides parse, so "10" > "9", but "10a" < "9a" as text
     * since '1' sorts before '9'. A quoted '10' still compares as a number.
     */
    private static int compare(String a, String b) {
        try {
            return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }
}
