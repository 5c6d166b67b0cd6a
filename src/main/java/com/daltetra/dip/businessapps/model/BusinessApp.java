/*
 * Groups an installed business app's id with its descriptor and the instance's settings for it.
 */
package com.daltetra.dip.businessapps.model;

/**
 * An installed business app, with what was asked of it: its descriptor, its settings.
 */
public class BusinessApp {
    public String id;
    public BusinessAppDescriptor desc;
    public BusinessAppSettings settings;
}
