/*
 * Parses an MLflow search filter into typed clauses and tests entities against them. parse takes
 * tokenize's tokens three at a time (identifier, comparator, value) and types each key through
 * identifier and unquote. It then checks the value kind and the comparator against that type, and
 * requires AND between groups. matches asks a ValueSource for each clause's key and compares
 * numerically or as text, according to the value returned.
 */
package com.daltetra.dip.experimenttracking.mlflowfilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A search filter in MLflow's syntax: comparisons joined by {@code AND}, such as
 * {@code metrics.rmse < 1 and params.model = 'tree' and tags.`my tag` LIKE 'a%' and attributes.status = 'FINISHED'}.
 * Metrics and numeric attributes compare as numbers; params, tags and other attributes as text with
 * {@code =}, {@code !=}, {@code LIKE} and {@code ILIKE}. A plain name ({@code name}, {@code status}) is an attribute.
 */
public class MLflowFilter {
    public enum EntityType { METRIC, PARAMETER, TAG, ATTRIBUTE }

    /** Gives an entity's value of a key: a Number, a String, or null when it has none. */
    public interface ValueSource {
        Object get(EntityType type, String key);
    }

    public static class Clause {
        public EntityType type;
        public String key;
        public String comparator;
        public String value;
    }

    /**
     * Clauses in filter order, all of which must hold; empty for a null or blank filter, which
     * then matches everything.
     */
    public final List<Clause> clauses = new ArrayList<>();

    /**
     * One token per match after optional whitespace: an identifier with an optional quoted or
     * plain dot-suffix, a quoted string with backslash escapes, a number, or a comparator. The
     * two-character comparators are listed first so that >= is not read as >. AND, LIKE and ILIKE
     * come out as identifiers.
     */
    private static final Pattern TOKEN = Pattern.compile("\\s*(?:"
            + "(?<ident>[A-Za-z_][\\w]*(?:\\.(?:`[^`]*`|\"[^\"]*\"|[\\w.\\-]+))?)"
            + "|(?<str>'(?:[^'\\\\]|\\\\.)*'|\"(?:[^\"\\\\]|\\\\.)*\")"
            + "|(?<num>-?\\d+(?:\\.\\d*)?(?:[eE][-+]?\\d+)?)"
            + "|(?<op>!=|>=|<=|=|>|<))");

    public static MLflowFilter parse(String filter) throws MLflowFilterParsingException {
        MLflowFilter ret = new MLflowFilter();
        if (filter == null || filter.isBlank()) return ret;
        List<String[]> tokens = tokenize(filter);
        int i = 0;
        while (i < tokens.size()) {
            if (i + 3 > tokens.size()) {
                throw new MLflowFilterParsingException("Incomplete comparison in '" + filter + "'");
            }
            String[] id = tokens.get(i), op = tokens.get(i + 1), val = tokens.get(i + 2);
            if (!id[0].equals("ident")) throw new MLflowFilterParsingException("Expected an identifier, got " + id[1]);
            Clause c = identifier(id[1]);
            String opText = op[1].toUpperCase(Locale.ROOT);
            // LIKE and ILIKE are tokenized as identifiers, so they are accepted by their
            // upper-cased text. The comparator is stored upper-cased, e.g. ilike becomes ILIKE.
            if (!op[0].equals("op") && !opText.equals("LIKE") && !opText.equals("ILIKE")) {
                throw new MLflowFilterParsingException("Expected a comparator after " + id[1] + ", got " + op[1]);
            }
            c.comparator = opText;
            if (val[0].equals("str")) {
                c.value = unquote(val[1]);
            } else if (val[0].equals("num")) {
                c.value = val[1];
            } else {
                throw new MLflowFilterParsingException("Expected a quoted string or a number, got " + val[1]);
            }
            // Type rules: metrics take only numbers and never LIKE or ILIKE, the contains test
            // catching both. Params and tags take only quoted strings and only =, !=, LIKE and
            // ILIKE. Attributes take either kind of value and every comparator.
            boolean numeric = c.type == EntityType.METRIC;
            if (numeric && !val[0].equals("num")) throw new MLflowFilterParsingException("Metric " + c.key + " must be compared with a number");
            if (!numeric && c.type != EntityType.ATTRIBUTE && !val[0].equals("str")) {
                throw new MLflowFilterParsingException("Value of " + c.key + " must be a quoted string");
            }
            if ((c.comparator.contains("LIKE") && numeric) || (!numeric && c.type != EntityType.ATTRIBUTE && c.comparator.matches("[<>]=?"))) {
                throw new MLflowFilterParsingException("Comparator " + c.comparator + " cannot be used on " + c.key);
            }
            ret.clauses.add(c);
            i += 3;
            // The next token must be AND, in any case, and another clause must follow it; e.g. "a
            // = 1 and" fails.
            if (i < tokens.size()) {
                if (!tokens.get(i)[1].equalsIgnoreCase("AND")) throw new MLflowFilterParsingException("Expected AND, got " + tokens.get(i)[1]);
                i++;
                if (i == tokens.size()) throw new MLflowFilterParsingException("Filter ends with AND");
            }
        }
        return ret;
    }

    private static List<String[]> tokenize(String filter) throws MLflowFilterParsingException {
        List<String[]> ret = new ArrayList<>();
        Matcher m = TOKEN.matcher(filter);
        int pos = 0;
        while (pos < filter.length()) {
            if (filter.substring(pos).isBlank()) break;
            // find may skip ahead, so a match that does not start at pos means unreadable
            // characters there; e.g. "a ~ 1" fails on "~ 1".
            if (!m.find(pos) || m.start() != pos) throw new MLflowFilterParsingException("Cannot parse '" + filter.substring(pos).trim() + "'");
            for (String g : new String[] {"ident", "str", "num", "op"}) {
                if (m.group(g) != null) ret.add(new String[] {g, m.group(g)});
            }
            pos = m.end();
        }
        return ret;
    }

    /**
     * Types a key by the text before its first dot, case-insensitively; with no dot the whole text
     * is an attribute key. E.g. tags.`my tag` gives TAG "my tag" and metrics.a.b gives METRIC
     * "a.b".
     */
    public static Clause identifier(String ident) throws MLflowFilterParsingException {
        Clause c = new Clause();
        int dot = ident.indexOf('.');
        String prefix = dot < 0 ? "attributes" : ident.substring(0, dot).toLowerCase(Locale.ROOT);
        c.key = dot < 0 ? ident : unquote(ident.substring(dot + 1));
        switch (prefix) {
            case "metric": case "metrics": c.type = EntityType.METRIC; break;
            case "param": case "params": case "parameter": case "parameters": c.type = EntityType.PARAMETER; break;
            case "tag": case "tags": c.type = EntityType.TAG; break;
            case "attribute": case "attributes": case "attr": case "run": c.type = EntityType.ATTRIBUTE; break;
            default: throw new MLflowFilterParsingException("Invalid entity type '" + prefix + "' in " + ident);
        }
        return c;
    }

    /**
     * Strips quotes only when both ends carry the same quote character, then turns each
     * backslash-escaped character into itself; e.g. 'it\'s' becomes it's.
     */
    private static String unquote(String s) {
        if (s.length() >= 2 && (s.charAt(0) == '\'' || s.charAt(0) == '"' || s.charAt(0) == '`') && s.charAt(s.length() - 1) == s.charAt(0)) {
            return s.substring(1, s.length() - 1).replaceAll("\\\\(.)", "$1");
        }
        return s;
    }

    /**
     * Clauses are ANDed and checking stops at the first failure; with no clauses every entity
     * matches.
     */
    public boolean matches(ValueSource source) {
        for (Clause c : clauses) {
            if (!matches(c, source.get(c.type, c.key))) return false;
        }
        return true;
    }

    private static boolean matches(Clause c, Object actual) {
        // A missing value fails every comparator, != included.
        if (actual == null) return false;
        // A Number compares numerically whatever the clause type; a clause value that does not
        // parse as a number then fails.
        if (actual instanceof Number n) {
            double a = n.doubleValue();
            double v;
            try {
                v = Double.parseDouble(c.value);
            } catch (NumberFormatException e) {
                return false;
            }
            switch (c.comparator) {
                case "=": return a == v;
                case "!=": return a != v;
                case ">": return a > v;
                case ">=": return a >= v;
                case "<": return a < v;
                case "<=": return a <= v;
                default: return false;
            }
        }
        String a = actual.toString();
        switch (c.comparator) {
            case "=": return a.equals(c.value);
            case "!=": return !a.equals(c.value);
            case "LIKE": return likePattern(c.value, 0).matcher(a).matches();
            case "ILIKE": return likePattern(c.value, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(a).matches();
            // Remaining comparators order strings by compareTo. Equal strings pass only <= and >=;
            // otherwise the sign decides, e.g. "b" > "a" is true.
            default: return a.compareTo(c.value) == 0 ? c.comparator.contains("=") : (a.compareTo(c.value) > 0) == c.comparator.startsWith(">");
        }
    }

    /**
     * % becomes .*, _ any one character, and all else is quoted literally; matching is
     * whole-string and DOTALL. E.g. 'a_c%' matches "abcd" but not "xabc".
     */
    private static Pattern likePattern(String like, int flags) {
        StringBuilder sb = new StringBuilder();
        for (char ch : like.toCharArray()) {
            if (ch == '%') sb.append(".*");
            else if (ch == '_') sb.append('.');
            else sb.append(Pattern.quote(String.valueOf(ch)));
        }
        return Pattern.compile(sb.toString(), flags | Pattern.DOTALL);
    }
}
