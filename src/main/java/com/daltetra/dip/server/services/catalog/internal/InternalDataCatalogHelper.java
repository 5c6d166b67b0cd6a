/*
 * Builds and parses dotted catalog object keys made of four segments: project, type or group, id
 * and workspace. A null project or workspace is written as an empty segment. Each objectKey
 * overload ends in the four-string form, and projectKey and objectId read segments back by
 * splitting on dots.
 */
package com.daltetra.dip.server.services.catalog.internal;

import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;

import org.apache.commons.lang.StringUtils;

public class InternalDataCatalogHelper {

    private InternalDataCatalogHelper() {
        throw new IllegalStateException("Utility class");
    }

    public static String objectKey(String projectKey, String groupId, String objectId, String workspaceKey) {
        // Example: ("P", "g", "d1", null) gives "P.g.d1.", and (null, "g", "d1", "w") gives
        // ".g.d1.w".
        return String.format("%s.%s.%s.%s", StringUtils.defaultString(projectKey, ""), groupId, objectId, StringUtils.defaultString(workspaceKey, ""));
    }

    public static String objectKey(String projectKey, ITaggingService.TaggableType objectType, String objectId, String workspaceKey) {
        return objectKey(projectKey, objectType.toString(), objectId, workspaceKey);
    }

    public static String objectKey(TaggableObjectsService.TaggableObject to) {
        // No workspace is passed for a TaggableObject, so its key always ends with an empty
        // workspace segment.
        return objectKey(to.getProjectKey(), to.getTaggableType(), to.getId(), null);
    }

    public static String objectKey(TaggableObjectsService.TaggableObjectRef tor) {
        return objectKey(tor.projectKey, tor.type, tor.id, tor.workspaceKey);
    }

    public static String projectKey(String objectKey) {
        // if project is null splitting will return an empty string
        // that we translate back to null
        String projectKey = objectKey.split("\\.")[0];
        return "".equals(projectKey) ? null: projectKey;
    }

    public static String objectId(String objectKey) {
        // Takes the third segment. For ".g.d1.w" the split gives ["", "g", "d1", "w"], so this
        // returns "d1".
        return objectKey.split("\\.")[2];
    }
}
