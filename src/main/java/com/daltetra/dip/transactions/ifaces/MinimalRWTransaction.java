/*
 * Lets a caller commit with only a message; the three-argument commit ignores its delay and policy
 * and calls the one-argument commit.
 */
package com.daltetra.dip.transactions.ifaces;

/**
 * The commit of a write to the config store.
 */
public interface MinimalRWTransaction {
    /** When the commit also makes a git commit; the store here always commits to git. */
    enum TransactionGitCommitPolicy { IF_AUTO }

    void commit(String message);

    /** Commits at once (no delayed commit here). */
    default void commit(String message, long delayMs, TransactionGitCommitPolicy policy) {
        commit(message);
    }
}
