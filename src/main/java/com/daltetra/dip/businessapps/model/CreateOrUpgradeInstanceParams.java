/*
 * A request to make or upgrade a business app instance: the target app plus the project's key,
 * name and description.
 */
package com.daltetra.dip.businessapps.model;

/**
 * An instance to make of a business app: the new project's key, name and short description.
 */
public class CreateOrUpgradeInstanceParams {
    public String businessAppId;
    public String projectKey;
    public String projectName;
    public String shortDesc;
}
