/*
 * Fields only, with no logic. createdOn is a long time stamp, and the string fields name the
 * generation, who made it, where and with what, the source project and its release notes.
 */
package com.daltetra.lambda.model.serverconfig;

/**
 * The {@code tag.json} of a package: which generation it is, and where and by whom it was made.
 */
public class LambdaServiceGenTag {
    public String generationId;
    public long createdOn;
    public String createdBy;
    public String createdWithDSSVersion;
    public String createdWithDSSConfVersion;
    public String createdWithInstallId;
    public String createdOnNodeId;
    public String createdOnNodeUrl;
    public String originalProjectKey;
    public String releaseNotes;
}
