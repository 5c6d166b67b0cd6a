/*
 * Maps a business app's descriptor fields for JSON reading. Connections are held in a
 * LinkedHashMap, so they keep the order in which they were put in.
 */
package com.daltetra.dip.businessapps.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a business app says of itself: the file {@code business-app.json} of its archive.
 */
public class BusinessAppDescriptor {
    public String id;
    public String version;
    public String name;
    public String description;
    public String documentationURL;
    /** The webapp of the app's project that its users open. */
    public String webAppId;
    public String codeEnvName;
    /** The connections the app's project uses: name to type. */
    public Map<String, String> connections = new LinkedHashMap<>();
}
