/*
 * Stores a deployer's published items as JSON in the transactional config store, and their package
 * archives as zip files in a folder for each item, keeping the two in step. Access comes from the
 * static may* checks on a PublishedItem view made by toItem: owners and admins pass, and among
 * permission items admin implies every right while any right implies read. storePackage and the
 * two deletions open their own write transaction and touch archives around the commit, while
 * creation and settings saves write into the thread's write transaction for the caller to commit.
 * Deletions are refused while a deployment from the deployments service still uses the item or the
 * package.
 */
package com.daltetra.dip.deployer.common.published;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

import com.daltetra.dip.deployer.common.datamodel.actual.AbstractPublishedItemBasicInfo;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeployment;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.deployer.common.datamodel.config.DeployerPermissionItem;
import com.daltetra.dip.deployer.common.datamodel.config.PublishedItem;
import com.daltetra.dip.deployer.common.deployments.AbstractDeploymentsService;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.projects.importexport.CommonBundleUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.ErrorContext;

/**
 * The published items of a deployer (published projects, published API services) and their
 * packages (bundles, versions). Admins and owners may do anything on an item; its permission items
 * grant read, write (publish), deploy and admin.
 */
public abstract class AbstractPublishedItemsService<D extends AbstractDeployment, P extends AbstractPublishedItemBasicInfo, I extends AbstractDeploymentInfra, K extends AbstractPublishedItemsService.StoredPackage> {
    @Autowired protected TransactionService transactionService;
    /**
     * Must have a no-argument constructor, since new items are built from it by reflection.
     */
    private final Class<P> itemClass;
    /** The config folder of the items. */
    private final String folder;
    /** The items' kind in messages ("published <kind> <id>"), and the packages' kind, capitalized. */
    private final String kind;
    private final String packageKind;
    /**
     * Sent with UnauthorizedException when publishing is refused.
     */
    private final String writePermissionCode;

    protected AbstractPublishedItemsService(Class<P> itemClass, String folder, String kind, String packageKind, String writePermissionCode) {
        this.itemClass = itemClass;
        this.folder = folder;
        this.kind = kind;
        this.packageKind = packageKind;
        this.writePermissionCode = writePermissionCode;
    }

    /** A package of a published item, as stored in it. */
    public interface StoredPackage {
        String getId();
    }

    /** A published item as stored in the config store, with its packages. */
    public abstract static class StoredItem<K extends StoredPackage> extends AbstractPublishedItemBasicInfo {
        public String id;
        public String owner;
        public long createdOn;
        public String createdBy;
        public List<K> packages = new ArrayList<>();
        public String description;
        public List<String> tags = new ArrayList<>();
        public List<DeployerPermissionItem> permissions = new ArrayList<>();

        @Override
        public String getId() {
            return id;
        }
    }

    /** The folder of the archives of an item's packages. */
    protected abstract File packagesDir(String id);

    protected abstract void checkValidId(String id);

    protected abstract AbstractDeploymentsService<D, P, I> deploymentsService();

    /** Fails unless the caller may create published items. */
    public abstract void checkCreatePermission(AuthCtx authCtx) throws UnauthorizedException;

    @SuppressWarnings("unchecked")
    protected StoredItem<K> stored(P p) {
        return (StoredItem<K>) p;
    }

    protected String itemPath(String id) {
        return folder + "/" + id + ".json";
    }

    /**
     * For example, package 'v3' of an item is the file v3.zip in packagesDir of that item.
     */
    protected File packageFile(String id, String packageId) {
        return new File(packagesDir(id), packageId + ".zip");
    }

    protected void checkWritePermission(AuthCtx authCtx, P p) throws UnauthorizedException {
        // A null authCtx is always refused.
        if (authCtx != null && mayWrite(toItem(p), authCtx)) return;
        throw new UnauthorizedException("Action forbidden, you may not publish to published " + kind + " " + stored(p).id, writePermissionCode);
    }

    /**
     * Adds the package to the item, made (when the caller may create items) if it does not exist yet, else checked
     * writable by the caller; moves its archive from {@code tmp} in place and commits. A failed commit removes the
     * archive again.
     */
    protected void storePackage(AuthCtx authCtx, String id, K pkg, long createdOn, String createdBy, File tmp, String alreadyPublishedMessage,
                                String commitMessage) throws IOException, UnauthorizedException {
        // The archive path is fixed before the transaction, so the move and the cleanup on failure
        // name the same file.
        File archive = packageFile(id, pkg.getId());
        // Reading, checking and writing the item all happen in one write transaction, so the
        // permission check and the added package concern the same copy.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            P p = t.readObjectUnsafe(itemPath(id), itemClass);
            // A missing item is created here, which needs create permission, and the caller
            // becomes its owner; an existing item needs write permission instead.
            if (p == null) {
                checkCreatePermission(authCtx);
                try {
                    p = itemClass.getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                StoredItem<K> item = stored(p);
                item.id = id;
                item.owner = authCtx.getAssociatedDSSUser();
                item.createdOn = createdOn;
                item.createdBy = createdBy;
            } else {
                checkWritePermission(authCtx, p);
            }
            // A duplicate package id is refused before anything is written or moved, leaving tmp
            // in place.
            if (stored(p).packages.stream().anyMatch(k -> k.getId().equals(pkg.getId()))) throw ErrorContext.iae(alreadyPublishedMessage);
            stored(p).packages.add(pkg);
            t.writeObject(itemPath(id), p);
            Files.createDirectories(archive.getParentFile().toPath());
            // The archive is moved before the commit, and REPLACE_EXISTING overwrites any file
            // left under the same name.
            Files.move(tmp.toPath(), archive.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // If the commit throws a runtime exception, the moved archive is deleted, so no
            // archive stays without its package entry. tmp is gone by then because it was moved.
            try {
                t.commit(commitMessage);
            } catch (RuntimeException e) {
                Files.deleteIfExists(archive.toPath());
                throw e;
            }
        }
    }

    protected P getOrNullUnsafe(String id) {
        // Ids containing a slash answer null without reading, keeping reads inside the items
        // folder.
        return id == null || id.contains("/") ? null : TransactionContext.retrieve().readObjectUnsafe(itemPath(id), itemClass);
    }

    protected P getMandatoryUnsafe(String id) {
        P p = getOrNullUnsafe(id);
        if (p == null) throw new NotFoundException("Published " + kind + " " + id + " does not exist");
        return p;
    }

    protected PublishedItem toItem(P p) {
        // The lists are shared, not copied, so changing the view's tags or permissions changes the
        // stored item's lists in memory.
        StoredItem<K> s = stored(p);
        PublishedItem item = new PublishedItem();
        item.id = s.id;
        item.owner = s.owner;
        item.description = s.description;
        item.tags = s.tags;
        item.permissions = s.permissions;
        return item;
    }

    protected P getMandatoryUnsafe_CheckRead(String id, AuthCtx authCtx) throws DKUSecurityException {
        P p = getMandatoryUnsafe(id);
        if (!mayRead(toItem(p), authCtx)) throw new DKUSecurityException("Action forbidden, you may not read published " + kind + " " + id);
        return p;
    }

    private P getMandatoryUnsafe_CheckAdmin(String id, AuthCtx authCtx) throws DKUSecurityException {
        P p = getMandatoryUnsafe(id);
        if (!mayAdmin(toItem(p), authCtx)) throw new DKUSecurityException("Action forbidden, you may not administer published " + kind + " " + id);
        return p;
    }

    /** The item's settings; null when there is none. Runs in the thread's transaction. */
    public PublishedItem getPublishedItemSettingsOrNullUnsafe(String publishedItemId) {
        P p = getOrNullUnsafe(publishedItemId);
        return p == null ? null : toItem(p);
    }

    public PublishedItem getPublishedItemSettingsMandatoryUnsafe_Check(String publishedItemId, AuthCtx authCtx) throws DKUSecurityException {
        // Existence is checked before read permission, so an unknown id gives NotFoundException to
        // any caller.
        PublishedItem item = getPublishedItemSettingsOrNullUnsafe(publishedItemId);
        if (item == null) throw new NotFoundException("Published item " + publishedItemId + " does not exist");
        if (!mayRead(item, authCtx)) throw new DKUSecurityException("Action forbidden, you may not read " + publishedItemId);
        return item;
    }

    public List<P> listLightStatusUnsafe_NT_Check(AuthCtx authCtx) {
        List<P> ret = new ArrayList<>();
        // Always opens its own read transaction rather than reusing the thread's. Items the caller
        // may not read are left out without error.
        try (Transaction t = transactionService.beginRead()) {
            for (String id : t.listJsonNames(folder)) {
                P p = getOrNullUnsafe(id);
                if (p != null && mayRead(toItem(p), authCtx)) ret.add(p);
            }
        }
        return ret;
    }

    public P getPublishedItemLightStatusUnsafe_NT_Check(String publishedItemId, AuthCtx authCtx) throws DKUSecurityException {
        try (Transaction t = transactionService.beginRead()) {
            return getMandatoryUnsafe_CheckRead(publishedItemId, authCtx);
        }
    }

    /** Creates an item with no package, in the thread's write transaction. */
    public void createPublishedItem_Check(String publishedItemId, String name, AuthCtx authCtx) throws DKUSecurityException {
        // Checks run in order: create permission, id validity, then no existing item. Only the
        // item file is written and nothing is committed; the caller's write transaction commits
        // it.
        checkCreatePermission(authCtx);
        checkValidId(publishedItemId);
        if (getOrNullUnsafe(publishedItemId) != null) throw ErrorContext.iaef("Published %s %s already exists", kind, publishedItemId);
        P p;
        try {
            p = itemClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        StoredItem<K> s = stored(p);
        s.id = publishedItemId;
        s.owner = authCtx.getAssociatedDSSUser();
        s.createdOn = System.currentTimeMillis();
        s.createdBy = authCtx.getAssociatedDSSUserOrIdentifier();
        TransactionContext.retrieveWrite().writeObject(itemPath(publishedItemId), p);
    }

    /** Saves the description, tags, permissions and owner, in the thread's write transaction. */
    public void savePublishedItem_Check(PublishedItem item, AuthCtx authCtx) throws DKUSecurityException {
        // Needs admin on the stored item. Null tags or permissions become empty lists, so the may*
        // checks never meet null; a null owner keeps the current owner, while a null description
        // clears it.
        P p = getMandatoryUnsafe_CheckAdmin(item.id, authCtx);
        StoredItem<K> s = stored(p);
        s.description = item.description;
        s.tags = item.tags == null ? new ArrayList<>() : item.tags;
        s.permissions = item.permissions == null ? new ArrayList<>() : item.permissions;
        if (item.owner != null) s.owner = item.owner;
        TransactionContext.retrieveWrite().writeObject(itemPath(item.id), p);
    }

    /** Deletes the item and its package archives; fails while deployments use it. */
    public void deletePublishedItem_NT_Check(String publishedItemId, AuthCtx authCtx) throws IOException, DKUSecurityException {
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            // The admin check, the deployment scan and the delete share one write transaction.
            getMandatoryUnsafe_CheckAdmin(publishedItemId, authCtx);
            for (D d : deploymentsService().listUnsafe()) {
                if (publishedItemId.equals(d.getPublishedItemId())) throw ErrorContext.iaef("Published %s %s is deployed by %s", kind, publishedItemId, d.id);
            }
            t.delete(itemPath(publishedItemId));
            t.commitV("Deleted published %s %s", kind, publishedItemId);
        }
        // The archives are removed only after the commit, so a refused deletion leaves them in
        // place.
        CommonBundleUtils.deleteRecursively(packagesDir(publishedItemId));
    }

    public K getPackageMandatoryUnsafe(String publishedItemId, String packageId) {
        // Finds the first package with that id in the stored item. The item must exist, and no
        // permission is checked here.
        return stored(getMandatoryUnsafe(publishedItemId)).packages.stream().filter(p -> p.getId().equals(packageId)).findFirst()
                .orElseThrow(() -> new NotFoundException(packageKind + " " + packageId + " of published " + kind + " " + publishedItemId + " does not exist"));
    }

    /** The archive of a package, with no permission check. */
    public File getPackageArchiveMandatory(String publishedItemId, String packageId) {
        File f = packageFile(publishedItemId, packageId);
        // The archive must exist as a regular file; a package entry without an archive also gives
        // NotFoundException.
        if (!f.isFile()) throw new NotFoundException(packageKind + " " + packageId + " of published " + kind + " " + publishedItemId + " has no archive");
        return f;
    }

    public File getPublishedPackageFileMandatory_Check(String publishedItemId, String packageId, AuthCtx authCtx) throws DKUSecurityException {
        // Read permission and the package entry are checked in a read transaction; the archive is
        // looked up after it closes.
        try (Transaction t = transactionService.beginRead()) {
            getMandatoryUnsafe_CheckRead(publishedItemId, authCtx);
            getPackageMandatoryUnsafe(publishedItemId, packageId);
        }
        return getPackageArchiveMandatory(publishedItemId, packageId);
    }

    /** Deletes a package; fails while a deployment deploys it. */
    public void deletePackage_NT_Check(String publishedItemId, String packageId, AuthCtx authCtx) throws IOException, DKUSecurityException {
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            P p = getMandatoryUnsafe(publishedItemId);
            // Needs write permission on the item, not admin.
            checkWritePermission(authCtx, p);
            getPackageMandatoryUnsafe(publishedItemId, packageId);
            // Refused while any deployment of this item lists the package among its deployed
            // versions.
            for (D d : deploymentsService().listUnsafe()) {
                if (publishedItemId.equals(d.getPublishedItemId()) && d.getDeployedVersions().contains(packageId)) {
                    throw ErrorContext.iaef("%s %s is deployed by %s", packageKind, packageId, d.id);
                }
            }
            stored(p).packages.removeIf(k -> k.getId().equals(packageId));
            t.writeObject(itemPath(publishedItemId), p);
            t.commitV("Deleted %s %s of published %s %s", packageKind.toLowerCase(), packageId, kind, publishedItemId);
        }
        // The archive is deleted only after the commit. A missing archive is not an error.
        Files.deleteIfExists(packageFile(publishedItemId, packageId).toPath());
    }

    private static boolean isOwnerOrAdmin(PublishedItem item, AuthCtx authCtx) {
        // An item with a null owner never matches on ownership, so only admins and permission
        // items grant access to it.
        return authCtx.isAdmin() || (item.owner != null && item.owner.equals(authCtx.getAssociatedDSSUser()));
    }

    public static boolean mayRead(PublishedItem item, AuthCtx authCtx) {
        // Any right on a matching permission item implies read. For example, an item granting a
        // group only deploy lets its members read and deploy but not publish.
        return isOwnerOrAdmin(item, authCtx) || item.permissions.stream().anyMatch(p -> p.appliesTo(authCtx) && (p.read || p.write || p.deploy || p.admin));
    }

    public static boolean mayWrite(PublishedItem item, AuthCtx authCtx) {
        // Write and admin allow publishing; deploy alone does not.
        return isOwnerOrAdmin(item, authCtx) || item.permissions.stream().anyMatch(p -> p.appliesTo(authCtx) && (p.write || p.admin));
    }

    public static boolean mayDeploy(PublishedItem item, AuthCtx authCtx) {
        // Deploy and admin allow deploying; write alone does not.
        return isOwnerOrAdmin(item, authCtx) || item.permissions.stream().anyMatch(p -> p.appliesTo(authCtx) && (p.deploy || p.admin));
    }

    public static boolean mayAdmin(PublishedItem item, AuthCtx authCtx) {
        // Only owners, admins and permission items with admin set pass; no other right implies
        // admin.
        return isOwnerOrAdmin(item, authCtx) || item.permissions.stream().anyMatch(p -> p.appliesTo(authCtx) && p.admin);
    }
}
