/*
 * Holds the settings of a published item, which the services fill from the stored item. The may*
 * checks read its owner and permissions to decide access.
 */
package com.daltetra.dip.deployer.common.datamodel.config;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings of a published item (a published project or API service), as read and saved by the
 * deployers' public API.
 */
public class PublishedItem {
    public String id;
    public String owner;
    public String description;
    public List<String> tags = new ArrayList<>();
    public List<DeployerPermissionItem> permissions = new ArrayList<>();
}
