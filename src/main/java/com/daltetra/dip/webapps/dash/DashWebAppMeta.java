/*
 * Holds the single DASH descriptor, META, which the private constructor keeps unique; its map
 * pairs backend.py with python.
 */
package com.daltetra.dip.webapps.dash;

import java.util.Map;

import com.daltetra.dip.webapps.WebAppMeta;

public class DashWebAppMeta extends WebAppMeta {
    public static final DashWebAppMeta META = new DashWebAppMeta();

    private DashWebAppMeta() {
        super("DASH", Map.of("backend.py", "python"), null);
    }
}
