/*
 * Holds a managed folder's stored settings and turns them into a handler over a directory of this
 * machine. The settings fields are filled from the stored JSON or by the two-argument constructor.
 * buildHandler looks up the connection named in params inside a read transaction and requires it
 * to be a filesystem connection. It then joins that connection's root and the folder's path, each
 * with ${projectKey} replaced, into a ManagedFolderHandler. The tagging overrides give the project
 * key, id and name to the taggable-object services.
 */
package com.daltetra.dip.managedfolder;

import org.apache.commons.lang.StringUtils;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.FilesystemConnection;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.metrics.MetricsComputationService;
import com.daltetra.dip.metrics.ProbesSet;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObject;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.ErrorContext;
import com.google.gson.JsonObject;

/**
 * A managed folder's settings, stored as {@code config/projects/<KEY>/managed_folders/<id>.json}.
 * Flow items refer to it by its id, which a rename keeps. Its files are under its connection's root
 * ({@code ${projectKey}} replaced) in {@code params.path} (default: the folder's id).
 */
public class ManagedFolder extends TaggableObject {
    public String projectKey;
    public String id;
    public String name;
    public String type;
    public String contentType;
    /** Where the files are: {@code connection} and {@code path}; null when a body leaves them out. */
    public JsonObject params;
    public PartitioningScheme partitioning = new PartitioningScheme();
    public ProbesSet metrics = MetricsComputationService.defaultFolderProbes();
    public JsonObject checklists = new JsonObject();
    public JsonObject flowOptions = new JsonObject();

    public ManagedFolder() {
    }

    public ManagedFolder(String projectKey, String id) {
        this.projectKey = projectKey;
        this.id = id;
    }

    public JsonObject getParams() {
        return params;
    }

    public PartitioningScheme getPartitioningSchema() {
        // A null partitioning field gives a fresh scheme here, so isPartitioned and other callers
        // never get null; the field itself stays null.
        return partitioning != null ? partitioning : new PartitioningScheme();
    }

    public boolean isPartitioned() {
        return getPartitioningSchema().isPartitioned();
    }

    @Override
    public String getProjectKey() {
        return projectKey;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public ITaggingService.TaggableType getTaggableType() {
        return ITaggingService.TaggableType.MANAGED_FOLDER;
    }

    @Override
    public String getDisplayName() {
        return name;
    }

    /** {@code KEY.id}. */
    public String getFullId() {
        // Example: project MYPROJ and id abc give "MYPROJ.abc", the form the copier takes as
        // source and target ids.
        return projectKey + "." + id;
    }

    private String param(String name) {
        // A missing params object, a missing key and a JSON null all give null, so callers such as
        // buildHandler test only one case.
        return params != null && params.has(name) && !params.get(name).isJsonNull() ? params.get(name).getAsString() : null;
    }

    /** A handler on the folder's files, reached as the caller (who must be allowed to use the connection). */
    public ManagedFolderHandler buildHandler(AuthCtx authCtx) throws DKUSecurityException {
        DSSConnection c;
        // The read transaction covers only the connection lookup and is closed before the type
        // check and the path building, which read no stored state.
        try (Transaction t = SpringUtils.getBean(TransactionService.class).beginRead()) {
            c = SpringUtils.getBean(ConnectionsDAO.class).getMandatoryConnection(authCtx, param("connection"));
        }
        // Any other connection type is refused, because the handler works only on a local root
        // directory taken from the filesystem connection's params.
        if (!(c instanceof FilesystemConnection fc)) {
            throw ErrorContext.iaef("Managed folders on %s connections cannot be read here", c.getType());
        }
        // A blank or missing path falls back to the id, which gets no ${projectKey} replacement.
        // Example: path "/${projectKey}/in" in project P becomes "/P/in", which the handler then
        // puts under the connection root.
        String path = StringUtils.isBlank(param("path")) ? id : param("path").replace("${projectKey}", projectKey);
        // The connection root gets the same ${projectKey} replacement, and the handler's
        // constructor refuses a folder path that would lead out of it.
        return new ManagedFolderHandler(this, fc.params.root.replace("${projectKey}", projectKey), path);
    }
}
