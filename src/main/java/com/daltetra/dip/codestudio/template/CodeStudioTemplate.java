/*
 * Holds one code studio template as it is read from and written to JSON by the templates service.
 * It also holds each group's rights on the template and a flattened row used for listing.
 * PermissionItem answers whether a group holds a privilege, and ListItem builds a row from a
 * template, taking the label through the fallback below.
 */
package com.daltetra.dip.codestudio.template;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

import com.daltetra.dip.security.Privileges;

/**
 * A code studio template ({@code config/code-studios/<id>.json}): the image the studios made from it
 * run, and where they run.
 */
public class CodeStudioTemplate {
    public String id;
    public String label;
    public String description;
    public String owner;
    public List<String> tags = new ArrayList<>();
    public List<PermissionItem> permissions = new ArrayList<>();
    /** The image the template's image is built from; the container-exec base image when empty. */
    public String baseImage;
    /** Dockerfile instructions added after the FROM line. */
    public List<String> dockerfileLines = new ArrayList<>();
    /** The container-exec config the studios run in; the default one of the general settings when empty. */
    public String containerConfig;
    /** The port the studio's server listens on in its container. */
    public int port = 8080;

    /**
     * Falls back to the id when the label is null, empty or whitespace only, so a template saved
     * without a label still shows a name.
     */
    public String getLabel() {
        return StringUtils.defaultIfBlank(label, id);
    }

    /** Rights of a group on the template. */
    public static class PermissionItem {
        public String group;
        public boolean use;
        public boolean update;

        /**
         * The update right implies every privilege type, while use alone grants only USE. For
         * example, use=true with update=false gives true for USE and false for any other type.
         */
        public boolean grants(Privileges.CodeStudioTemplatePrivilegeType type) {
            return update || (type == Privileges.CodeStudioTemplatePrivilegeType.USE && use);
        }
    }

    public static class ListItem {
        public String id;
        public String label;
        public String description;
        public String owner;
        public List<String> tags;

        public ListItem(CodeStudioTemplate t) {
            id = t.id;
            label = t.getLabel();
            description = t.description;
            owner = t.owner;
            // The row shares the template's tag list rather than copying it, so a change to one
            // list shows in the other.
            tags = t.tags;
        }
    }

    public static class FilteredListItems {
        public List<ListItem> items = new ArrayList<>();
    }
}
