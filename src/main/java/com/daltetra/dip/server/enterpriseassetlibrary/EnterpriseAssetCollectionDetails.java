/*
 * Bare id and name of a collection.
 */
package com.daltetra.dip.server.enterpriseassetlibrary;

/**
 * A collection as listed to its readers.
 */
public class EnterpriseAssetCollectionDetails {
    public String id;
    public String name;
}
