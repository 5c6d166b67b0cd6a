/*
 * One dataset resource of a package, with its serialized dataset definition. A resource built in
 * code defaults to BUNDLED_TOCONNECTION packaging.
 */
package com.daltetra.lambda.model.serverconfig;

import com.daltetra.dip.coremodel.SerializedDataset;

/**
 * A dataset a package's endpoints look up: dumped into the package ({@code datasets/<resourceId>/}) or
 * read where it is (SQL datasets).
 */
public class DatasetResource {
    public enum PackagingType { BUNDLED_TOCONNECTION, REFERENCED }

    public String resourceId;
    public PackagingType packagingType = PackagingType.BUNDLED_TOCONNECTION;
    public SerializedDataset dssDataset;
    public String bundledFormatType;
}
