/*
 * Plain data. Both author fields start as fresh empty LastModifiedBy objects rather than null, so
 * readers need no null check.
 */
package com.daltetra.dip.coremodel;

/**
 * When an object was created and last changed, and by whom; a time of 0 means unknown.
 */
public class HeadWithVersioningInfo {
    public long createdOn;
    public VersionTag.LastModifiedBy createdBy = new VersionTag.LastModifiedBy();
    public long lastModifiedOn;
    public VersionTag.LastModifiedBy lastModifiedBy = new VersionTag.LastModifiedBy();
}
