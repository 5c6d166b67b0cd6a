/*
 * Reads the config through the thread's current transaction and writes it through the thread's
 * write transaction, so setActiveConnection must run inside a write transaction. A missing file
 * reads as an empty config.
 */
package com.daltetra.dip.server.services;

import org.springframework.stereotype.Service;

import com.daltetra.dip.transactions.TransactionContext;

/**
 * Which Twitter connection the instance's Twitter streams use, kept in {@code config/twitter.json}; read
 * and written in the thread's transaction.
 */
@Service
public class TwitterConnectorsService {
    static final String FILE = "twitter.json";

    public static class TwitterConfig {
        /** The active Twitter connection; null when none is chosen. */
        public String connection;
    }

    public TwitterConfig getConfig() {
        TwitterConfig c = TransactionContext.retrieve().readObjectUnsafe(FILE, TwitterConfig.class);
        // A missing file yields a new config whose connection is null, so callers never receive
        // null.
        return c == null ? new TwitterConfig() : c;
    }

    public void setActiveConnection(String name) {
        // This is a read-modify-write, so any other fields of the stored config are kept as they
        // were.
        TwitterConfig c = getConfig();
        c.connection = name;
        TransactionContext.retrieveWrite().writeObject(FILE, c);
    }
}
