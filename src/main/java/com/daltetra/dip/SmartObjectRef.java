/*
 * Converts between smart names ("id" or "PROJECT.id") and refs, and resolves a ref to a full
 * TaggableObjectRef against a context project. A null projectKey means the context project, so the
 * same ref names different objects in different contexts.
 */
package com.daltetra.dip;

import java.util.Objects;

import org.apache.commons.lang.StringUtils;

import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;

/**
 * An object of a project as another object refers to it: its type, its id, and its project only when
 * that is not the context project ({@code OTHERKEY.id} in smart names).
 */
public class SmartObjectRef {
    public TaggableType objectType;
    public String projectKey;
    public String objectId;

    public SmartObjectRef() {
    }

    public SmartObjectRef(TaggableType objectType, String projectKey, String objectId) {
        this.objectType = objectType;
        this.projectKey = projectKey;
        this.objectId = objectId;
    }

    public static SmartObjectRef fromSmartName(TaggableType objectType, String smartName) {
        int dot = smartName.indexOf('.');
        // Splits at the first dot, so "P.a.b" gives project "P" and id "a.b". A leading dot, as in
        // ".x", does not count as a separator, and the whole name becomes the id.
        if (dot > 0) return new SmartObjectRef(objectType, smartName.substring(0, dot), smartName.substring(dot + 1));
        return new SmartObjectRef(objectType, null, smartName);
    }

    /** The ref as the context project writes it: no project key for one of its own objects. */
    public static SmartObjectRef fromResolved(TaggableType objectType, String projectKey, String objectId, String contextProjectKey) {
        // A blank key also counts as local, so it becomes null rather than an empty project key.
        boolean local = StringUtils.isBlank(projectKey) || projectKey.equals(contextProjectKey);
        return new SmartObjectRef(objectType, local ? null : projectKey, objectId);
    }

    public String getSmartName() {
        return projectKey == null ? objectId : projectKey + "." + objectId;
    }

    public String getProjectKey(String contextProjectKey) {
        return projectKey == null ? contextProjectKey : projectKey;
    }

    public TaggableObjectRef toTaggableObjectRef(String contextProjectKey) {
        return new TaggableObjectRef(getProjectKey(contextProjectKey), objectType, objectId);
    }

    @Override
    public boolean equals(Object o) {
        // Compares the stored project key, not the resolved one. A local ref to "x" and the ref
        // "P.x" are therefore different even when the context project is P.
        return o instanceof SmartObjectRef other && objectType == other.objectType
                && Objects.equals(projectKey, other.projectKey) && Objects.equals(objectId, other.objectId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(objectType, projectKey, objectId);
    }

    @Override
    public String toString() {
        return objectType + ":" + getSmartName();
    }
}
