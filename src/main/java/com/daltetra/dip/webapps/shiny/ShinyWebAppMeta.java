/*
 * Holds the single SHINY descriptor, META, built by the private constructor; its map pairs ui.R
 * with ui and server.R with server.
 */
package com.daltetra.dip.webapps.shiny;

import java.util.Map;

import com.daltetra.dip.webapps.WebAppMeta;

public class ShinyWebAppMeta extends WebAppMeta {
    public static final ShinyWebAppMeta META = new ShinyWebAppMeta();

    private ShinyWebAppMeta() {
        super("SHINY", Map.of("ui.R", "ui", "server.R", "server"), null);
    }
}
