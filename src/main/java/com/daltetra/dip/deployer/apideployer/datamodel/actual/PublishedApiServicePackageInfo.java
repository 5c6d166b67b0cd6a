/*
 * Pairs a published service version with its local archive, which is transient so serializers
 * leave it out.
 */
package com.daltetra.dip.deployer.apideployer.datamodel.actual;

import java.io.File;

/**
 * A version of a published API service, with its archive.
 */
public class PublishedApiServicePackageInfo {
    public String publishedServiceId;
    public String version;
    public transient File archive;
}
