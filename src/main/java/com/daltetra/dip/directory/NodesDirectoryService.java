package com.daltetra.dip.directory;

import org.springframework.stereotype.Service;

import com.daltetra.dip.transactions.TransactionContext;

/**
 * Reads and saves the nodes directory in the thread's transaction (a write one to save).
 */
@Service
public class NodesDirectoryService {
    static final String FILE = "nodes-directory.json";

    public void saveNodesDirectory(NodesDirectory directory) {
        TransactionContext.retrieveWrite().writeObject(FILE, directory);
    }
}
