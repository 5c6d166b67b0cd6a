/*
 * Holds the single BOKEH descriptor, META, which the private constructor keeps unique; its map
 * pairs backend.py with python.
 */
package com.daltetra.dip.webapps.bokeh;

import java.util.Map;

import com.daltetra.dip.webapps.WebAppMeta;

public class BokehWebAppMeta extends WebAppMeta {
    public static final BokehWebAppMeta META = new BokehWebAppMeta();

    private BokehWebAppMeta() {
        super("BOKEH", Map.of("backend.py", "python"), null);
    }
}
