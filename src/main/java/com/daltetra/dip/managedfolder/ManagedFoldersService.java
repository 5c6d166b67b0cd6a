package com.daltetra.dip.managedfolder;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;

/**
 * The managed folders of projects, changed in the thread's write transaction.
 */
@Service
public class ManagedFoldersService {
    static String dir(String projectKey) {
        return "projects/" + projectKey + "/managed_folders";
    }

    /** Gives the folder a new display name, unique in the project; its id, and so the flow, stay. */
    public void rename(String projectKey, String id, String newName) {
        if (StringUtils.isBlank(newName)) throw new IllegalArgumentException("The new name of the managed folder is empty");
        if (id == null || id.contains("/") || id.contains("..")) throw new IllegalArgumentException("Invalid managed folder id: " + id);
        Transaction t = TransactionContext.retrieve();
        String path = dir(projectKey) + "/" + id + ".json";
        ManagedFolder mf = t.readObjectUnsafe(path, ManagedFolder.class);
        if (mf == null) throw new NotFoundException("Managed folder does not exist: " + projectKey + "." + id);
        for (String n : t.listJsonNames(dir(projectKey))) {
            ManagedFolder other = n.equals(id) ? null : t.readObjectUnsafe(dir(projectKey) + "/" + n + ".json", ManagedFolder.class);
            if (other != null && newName.equals(other.name)) throw new IllegalArgumentException("Managed folder name already used: " + newName);
        }
        mf.name = newName;
        TransactionContext.retrieveWrite().writeObject(path, mf);
    }
}
