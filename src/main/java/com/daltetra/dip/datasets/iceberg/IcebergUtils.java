/*
 * Turns an Iceberg namespace into the dotted, double-quoted form used in SQL text.
 */
package com.daltetra.dip.datasets.iceberg;

import java.util.ArrayList;
import java.util.List;

import com.daltetra.dss.shadelib.org.apache.iceberg.catalog.Namespace;

/**
 * Names of Iceberg objects as DSS writes them.
 */
public class IcebergUtils {
    /** The levels of the namespace, each in double quotes, joined by dots: {@code "a"."b"}. */
    public String namespaceToQuotedString(Namespace namespace) {
        List<String> parts = new ArrayList<>();
        for (String level : namespace.levels()) {
            // An embedded double quote is doubled so the level stays one name: say"x becomes
            // "say""x".
            parts.add("\"" + level.replace("\"", "\"\"") + "\"");
        }
        return String.join(".", parts);
    }
}
