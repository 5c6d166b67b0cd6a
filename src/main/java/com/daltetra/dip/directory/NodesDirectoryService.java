/*
 * Loads and stores the nodes directory as a single JSON file. Reads reuse the thread's transaction
 * or open a read one that is closed afterwards. Saves need a write transaction already open on the
 * thread.
 */
package com.daltetra.dip.directory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;

/**
 * Reads and saves the nodes directory in the thread's transaction (a write one to save).
 */
@Service
public class NodesDirectoryService {
    static final String FILE = "nodes-directory.json";

    @Autowired private TransactionService transactionService;

    /** The directory, in the thread's transaction or a read one of its own; an empty one when none is saved. */
    public NodesDirectory getNodesDirectoryUnsafe_AutoTXN() {
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            // A missing file, or one that parses to null, gives a new empty directory with enabled
            // false, so callers always get an object.
            NodesDirectory nd = t.exists(FILE) ? t.readObjectUnsafe(FILE, NodesDirectory.class) : null;
            return nd == null ? new NodesDirectory() : nd;
        }
    }

    public void saveNodesDirectory(NodesDirectory directory) {
        // Needs a write transaction already on the thread; none is opened here.
        TransactionContext.retrieveWrite().writeObject(FILE, directory);
    }
}
