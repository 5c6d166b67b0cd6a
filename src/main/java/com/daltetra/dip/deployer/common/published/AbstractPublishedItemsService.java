package com.daltetra.dip.deployer.common.published;

import java.io.File;
import java.io.IOException;

import com.daltetra.dip.deployer.common.datamodel.actual.AbstractPublishedItemBasicInfo;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeployment;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.deployer.common.datamodel.config.PublishedItem;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.NotFoundException;

/**
 * The published items of a deployer (published projects, published API services) and their
 * packages (bundles, versions). Admins and owners may do anything on an item; its permission items
 * grant read, write (publish), deploy and admin.
 */
public abstract class AbstractPublishedItemsService<D extends AbstractDeployment, P extends AbstractPublishedItemBasicInfo, I extends AbstractDeploymentInfra> {
    /** The item's settings; null when there is none. Runs in the thread's transaction. */
    public abstract PublishedItem getPublishedItemSettingsOrNullUnsafe(String publishedItemId);

    public PublishedItem getPublishedItemSettingsMandatoryUnsafe_Check(String publishedItemId, AuthCtx authCtx) throws DKUSecurityException {
        PublishedItem item = getPublishedItemSettingsOrNullUnsafe(publishedItemId);
        if (item == null) throw new NotFoundException("Published item " + publishedItemId + " does not exist");
        if (!mayRead(item, authCtx)) throw new DKUSecurityException("Action forbidden, you may not read " + publishedItemId);
        return item;
    }

    public abstract Object listLightStatusUnsafe_NT_Check(AuthCtx authCtx) throws Exception;

    public abstract void createPublishedItem_Check(String publishedItemId, String name, AuthCtx authCtx) throws Exception;

    public abstract void savePublishedItem_Check(PublishedItem item, AuthCtx authCtx) throws Exception;

    public abstract void deletePublishedItem_NT_Check(String publishedItemId, AuthCtx authCtx) throws Exception;

    public abstract Object getPublishedItemLightStatusUnsafe_NT_Check(String publishedItemId, AuthCtx authCtx) throws Exception;

    public abstract void deletePackage_NT_Check(String publishedItemId, String packageId, AuthCtx authCtx) throws Exception;

    public abstract File getPublishedPackageFileMandatory_Check(String publishedItemId, String packageId, AuthCtx authCtx) throws IOException, DKUSecurityException;

    private static boolean isOwnerOrAdmin(PublishedItem item, AuthCtx authCtx) {
        return authCtx.isAdmin() || (item.owner != null && item.owner.equals(authCtx.getAssociatedDSSUser()));
    }

    public static boolean mayRead(PublishedItem item, AuthCtx authCtx) {
        return isOwnerOrAdmin(item, authCtx) || item.permissions.stream().anyMatch(p -> p.appliesTo(authCtx) && (p.read || p.write || p.deploy || p.admin));
    }

    public static boolean mayWrite(PublishedItem item, AuthCtx authCtx) {
        return isOwnerOrAdmin(item, authCtx) || item.permissions.stream().anyMatch(p -> p.appliesTo(authCtx) && (p.write || p.admin));
    }

    public static boolean mayDeploy(PublishedItem item, AuthCtx authCtx) {
        return isOwnerOrAdmin(item, authCtx) || item.permissions.stream().anyMatch(p -> p.appliesTo(authCtx) && (p.deploy || p.admin));
    }

    public static boolean mayAdmin(PublishedItem item, AuthCtx authCtx) {
        return isOwnerOrAdmin(item, authCtx) || item.permissions.stream().anyMatch(p -> p.appliesTo(authCtx) && p.admin);
    }
}
