/*
 * Base of a published item's at-a-glance info; subclasses supply the item's id.
 */
package com.daltetra.dip.deployer.common.datamodel.actual;

/**
 * What a deployer knows of a published item at a glance.
 */
public abstract class AbstractPublishedItemBasicInfo {
    public abstract String getId();
}
