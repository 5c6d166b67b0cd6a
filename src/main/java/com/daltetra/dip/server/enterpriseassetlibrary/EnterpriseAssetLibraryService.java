/*
 * Every read goes through the transaction bound to the current thread, so a caller must have one
 * open. A collection exists when its collection.json can be read; getPrompts and the permission
 * check both require that.
 */
package com.daltetra.dip.server.enterpriseassetlibrary;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The enterprise asset library: collections ({@code config/enterprise-asset-library/<id>/collection.json})
 * and their prompts ({@code prompts.json} beside it, an object from prompt id to prompt), read in the
 * thread's transaction.
 */
@Service
public class EnterpriseAssetLibraryService {
    /**
     * Folder under the configuration root holding one subfolder per collection id.
     */
    static final String ROOT = "enterprise-asset-library";

    public List<EnterpriseAssetCollection> listCollections() {
        Transaction t = TransactionContext.retrieve();
        // Folders without a readable collection.json are dropped from the list.
        return t.listNames(ROOT).stream().map(this::getCollectionOrNull).filter(Objects::nonNull).collect(Collectors.toList());
    }

    private EnterpriseAssetCollection getCollectionOrNull(String id) {
        EnterpriseAssetCollection c = TransactionContext.retrieve().readObjectUnsafe(ROOT + "/" + id + "/collection.json", EnterpriseAssetCollection.class);
        // The id is taken from the folder name, replacing any id stored in the file.
        if (c != null) c.id = id;
        return c;
    }

    /** An admin, the owner, or a user or group its permissions name. */
    public boolean hasReadPermissionOnEnterpriseAssetCollection(String id, DSSAuthCtx authCtx) {
        EnterpriseAssetCollection c = getCollectionOrNull(id);
        // The existence check comes before the admin check, so even an admin gets
        // NotFoundException for a missing id.
        if (c == null) throw new NotFoundException("Enterprise asset collection does not exist: " + id);
        if (authCtx.isAdmin()) return true;
        String user = authCtx.getAssociatedDSSUser();
        if (user != null && user.equals(c.owner)) return true;
        // Null permission entries are skipped; a user match needs a known user, and a group match
        // needs the entry's group among the caller's groups.
        return c.permissions.stream().anyMatch(r -> r != null
                && ((user != null && user.equals(r.user)) || (r.group != null && authCtx.getGroups().contains(r.group))));
    }

    /** The collection's prompts by id, in stored order. */
    public Map<String, EnterprisePrompt> getPrompts(String id) {
        if (getCollectionOrNull(id) == null) throw new NotFoundException("Enterprise asset collection does not exist: " + id);
        JsonObject o = TransactionContext.retrieve().readObjectUnsafe(ROOT + "/" + id + "/prompts.json", JsonObject.class);
        Map<String, EnterprisePrompt> ret = new LinkedHashMap<>();
        // A collection with no prompts file has an empty map.
        if (o == null) return ret;
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            EnterprisePrompt p = JSON.parse(e.getValue(), EnterprisePrompt.class);
            // Each prompt's id is set from its key in the object, over any id in its body.
            p.id = e.getKey();
            ret.put(e.getKey(), p);
        }
        return ret;
    }
}
