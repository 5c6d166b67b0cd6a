/*
 * Splits a configured command string into an argument list for process execution, as used for the
 * docker and kubectl command settings.
 */
package com.daltetra.dip.containers.exec;

import java.util.ArrayList;
import java.util.List;

import com.daltetra.dip.utils.ErrorContext;

/**
 * Helpers for the kubectl command line.
 */
public class KubectlHelper {
    /** Splits a command line into arguments as a shell does: on blanks, keeping quoted parts (single or double quotes) whole. */
    public static List<String> parseCommand(String line) {
        List<String> ret = new ArrayList<>();
        StringBuilder cur = null;
        // Zero means outside quotes; otherwise it holds the quote character that opened the
        // current quoted part.
        char quote = 0;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            // Inside single quotes every character is literal; inside double quotes a backslash
            // takes the next character as is.
            if (quote != 0) {
                if (c == quote) quote = 0;
                else if (c == '\\' && quote == '"' && i + 1 < line.length()) cur.append(line.charAt(++i));
                else cur.append(c);
            } else if (Character.isWhitespace(c)) {
                if (cur != null) ret.add(cur.toString());
                cur = null;
            } else {
                // Opening a quote starts an argument, so "" alone yields an empty argument and a"b
                // c" yields the single argument ab c.
                if (cur == null) cur = new StringBuilder();
                if (c == '\'' || c == '"') quote = c;
                else if (c == '\\' && i + 1 < line.length()) cur.append(line.charAt(++i));
                else cur.append(c);
            }
        }
        // An unmatched quote fails the whole line rather than guessing where it ends; an empty or
        // all-blank line returns an empty list.
        if (quote != 0) throw ErrorContext.iae("Unclosed quote in command: " + line);
        if (cur != null) ret.add(cur.toString());
        return ret;
    }
}
