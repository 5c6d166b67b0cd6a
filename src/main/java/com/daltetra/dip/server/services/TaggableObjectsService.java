/*
 * Defines the shared shapes of taggable objects. A reference is a value keyed by project, type, id
 * and optional workspace. The abstract object carries its descriptions, tags and version tags, and
 * the list item is built from such an object. An object yields its reference through getRef. A
 * list item copies the object's identity and tags when built, and setEditionInfoFromTags fills its
 * creation and modification fields from the object's version tags afterwards.
 */
package com.daltetra.dip.server.services;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.stereotype.Service;

import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.dao.InterestsInternalDB;
import com.daltetra.dip.util.AnyLoc;
import com.google.gson.JsonElement;

/**
 * Objects of a project that can be tagged, addressed by project, type and id.
 */
@Service
public class TaggableObjectsService {
    /**
     * Used as a set and map key: equals and hashCode both include workspaceKey, so the same object
     * seen from two workspaces gives two distinct refs.
     */
    public static class TaggableObjectRef {
        public String projectKey;
        public ITaggingService.TaggableType type;
        public String id;
        /** The workspace the object is seen in, or null for the project's own view of it. */
        public String workspaceKey;

        public TaggableObjectRef(String projectKey, ITaggingService.TaggableType type, String id) {
            this.projectKey = projectKey;
            this.type = type;
            this.id = id;
        }

        public TaggableObjectRef(String projectKey, ITaggingService.TaggableType type, String id, String workspaceKey) {
            this(projectKey, type, id);
            this.workspaceKey = workspaceKey;
        }

        /** Where the object is: a smart id {@code OTHERKEY.id} names one of another project. */
        public AnyLoc getLoc() {
            return AnyLoc.resolveSmart(projectKey, id);
        }

        /**
         * Built from the object's own accessors; the workspace stays null.
         */
        public TaggableObjectRef(TaggableObject to) {
            this(to.getProjectKey(), to.getTaggableType(), to.getId());
        }

        public ITaggingService.TaggableType getType() {
            return type;
        }

        /** Equal when project, type, id and workspace are. */
        @Override
        public boolean equals(Object o) {
            // type is an enum and is compared by identity; the other fields may be null on either
            // side.
            return o instanceof TaggableObjectRef r && Objects.equals(projectKey, r.projectKey) && type == r.type
                    && Objects.equals(id, r.id) && Objects.equals(workspaceKey, r.workspaceKey);
        }

        @Override
        public int hashCode() {
            // Hashes exactly the fields equals compares.
            return Objects.hash(projectKey, type, id, workspaceKey);
        }
    }

    /** What users write about a taggable object: short and long description, tags, custom fields. */
    public static class TaggableObjectMetadata {
        public String shortDesc;
        public String description;
        public List<String> tags = new ArrayList<>();
        /**
         * Starts empty and keeps the order in which custom fields were added.
         */
        public Map<String, JsonElement> customFields = new LinkedHashMap<>();
    }

    /** An object of a project that users describe and tag, with who created and last changed it. */
    public static abstract class TaggableObject {
        public String shortDesc;
        public String description;
        public List<String> tags = new ArrayList<>();
        /**
         * Either tag may be null; setEditionInfoFromTags then leaves the matching list fields as
         * they are.
         */
        public VersionTag creationTag;
        public VersionTag versionTag;

        public abstract ITaggingService.TaggableType getTaggableType();

        /** {@code PROJECTKEY.id}. */
        public String getFullId() {
            // Project P and id abc give P.abc.
            return getProjectKey() + "." + getId();
        }

        public abstract String getProjectKey();

        public abstract String getId();

        public abstract String getDisplayName();

        public TaggableObjectRef getRef() {
            // A new ref on every call, with no workspace.
            return new TaggableObjectRef(this);
        }
    }

    /** The entry of a taggable object in a list, with its edition info. */
    public static abstract class TaggableListItem {
        public String projectKey;
        public String id;
        public String name;
        public String shortDesc;
        public List<String> tags;
        /** The caller's interest in the object, when the list shows it. */
        public InterestsInternalDB.Interest interest;
        /**
         * Left at null and zero by the constructor until setEditionInfoFromTags fills them.
         */
        public String createdBy;
        public long createdOn;
        public String lastModifiedBy;
        public long lastModifiedOn;

        /**
         * The item shares the object's tags list by reference, so a change through one shows in
         * the other; interest and edition info start unset.
         */
        protected TaggableListItem(TaggableObject to) {
            this.projectKey = to.getProjectKey();
            this.id = to.getId();
            this.name = to.getDisplayName();
            this.shortDesc = to.shortDesc;
            this.tags = to.tags;
        }

        public abstract ITaggingService.TaggableType getTaggableType();
    }

    /** Items of a list, with the interest of the caller in each ({@code interest}). */
    public static class FilteredTaggableItems<T extends TaggableListItem> {
        public List<T> items = new ArrayList<>();
    }

    /** Fills the list item's creation and last change from the object's tags. */
    public void setEditionInfoFromTags(TaggableObject to, TaggableListItem item) {
        // Each half is filled only when its tag is present, so a missing tag leaves the item's
        // earlier values in place.
        if (to.creationTag != null) {
            item.createdBy = to.creationTag.getLastAuthor();
            item.createdOn = to.creationTag.getLastModifiedOn();
        }
        if (to.versionTag != null) {
            item.lastModifiedBy = to.versionTag.getLastAuthor();
            item.lastModifiedOn = to.versionTag.getLastModifiedOn();
        }
    }

    /** A reference with the display name of the object. */
    public static class TaggableObjectRefWithName extends TaggableObjectRef {
        public String displayName;

        public TaggableObjectRefWithName(String projectKey, ITaggingService.TaggableType type, String id, String displayName) {
            super(projectKey, type, id);
            this.displayName = displayName;
        }
    }
}
