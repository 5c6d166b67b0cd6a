/*
 * Reads and writes one CSV record at a time. The reader consumes one line, or more when a quoted
 * field holds a line break, and the writer quotes only the fields that need it.
 */
package com.daltetra.dip.datasets.fs;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * CSV as the file datasets store it: comma-separated, fields quoted with {@code "} when they hold a
 * comma, a quote or a line break (quotes doubled), one header line with the column names.
 */
public class CSVFiles {
    /** The next record, or null at the end of the input. */
    public static String[] readRecord(Reader in) throws IOException {
        // Reads one character at a time; inside quotes everything is literal except a quote, which
        // is either half of a doubled quote or the end of quoting. Outside quotes a comma ends a
        // field, a newline ends the record and a carriage return is dropped. Example:
        // a,"b,""c""",\r\n gives [a, b,"c", empty]. The one-character mark and reset need a Reader
        // that supports marks.
        List<String> fields = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        boolean quoted = false, any = false;
        int c;
        while ((c = in.read()) != -1) {
            any = true;
            if (quoted) {
                if (c == '"') {
                    in.mark(1);
                    int n = in.read();
                    if (n == '"') {
                        sb.append('"');
                    } else {
                        quoted = false;
                        if (n != -1) in.reset();
                    }
                } else {
                    sb.append((char) c);
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == ',') {
                fields.add(sb.toString());
                sb.setLength(0);
            } else if (c == '\n') {
                break;
            } else if (c != '\r') {
                sb.append((char) c);
            }
        }
        // Null comes back only when no character at all was read; a blank line gives one empty
        // field.
        if (!any) return null;
        fields.add(sb.toString());
        return fields.toArray(new String[0]);
    }

    public static void writeRecord(Writer out, String[] fields) throws IOException {
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) out.write(',');
            // A null field is written as an empty field, so it reads back as an empty string.
            String f = fields[i] == null ? "" : fields[i];
            if (f.indexOf(',') >= 0 || f.indexOf('"') >= 0 || f.indexOf('\n') >= 0 || f.indexOf('\r') >= 0) {
                out.write('"');
                out.write(f.replace("\"", "\"\""));
                out.write('"');
            } else {
                out.write(f);
            }
        }
        out.write('\n');
    }
}
