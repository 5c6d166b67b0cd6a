/*
 * A snapshot of a project's permission items, kept for a package.
 */
package com.daltetra.lambda.model.serverconfig;

import com.daltetra.dip.coremodel.SerializedProject;

import java.util.ArrayList;
import java.util.List;

/**
 * The {@code design-permissions.json} of a package: the project's permissions when it was made.
 */
public class LambdaDesignPermissions {
    public List<SerializedProject.PermissionItem> permissions = new ArrayList<>();

    public LambdaDesignPermissions(List<SerializedProject.PermissionItem> permissions) {
        // The items are copied into this object's own list, so later changes to the given list do
        // not show here, though the items themselves are shared. A null argument gives an empty
        // list.
        if (permissions != null) this.permissions.addAll(permissions);
    }
}
