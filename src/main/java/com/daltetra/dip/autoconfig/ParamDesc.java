/*
 * Descriptor data for one parameter; defaultValue stays raw JSON, so any JSON type can serve as
 * the default.
 */
package com.daltetra.dip.autoconfig;

import com.google.gson.JsonElement;

/**
 * One parameter a plugin component takes, as its descriptor declares it.
 */
public class ParamDesc {
    public String name;
    public String label;
    public String type;
    public String description;
    public boolean mandatory;
    public JsonElement defaultValue;
}
