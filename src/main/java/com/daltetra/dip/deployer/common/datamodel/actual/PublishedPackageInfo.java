/*
 * Summary returned after a package is published: target item, package id, publishing time in epoch
 * ms, publisher and design origin.
 */
package com.daltetra.dip.deployer.common.datamodel.actual;

/**
 * A package (a project bundle, ...) once published on a deployer: where it went, and who sent it from where.
 */
public class PublishedPackageInfo {
    public String publishedItemId;
    public String packageId;
    public long publishedOn;
    public String publishedBy;
    public String designProjectKey;
    public String designNodeId;
    public String designNodeUrl;
}
