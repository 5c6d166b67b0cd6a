package com.daltetra.dip.transactions.ifaces;

/**
 * The commit of a write to the config store.
 */
public interface MinimalRWTransaction {
    /** When the commit also makes a git commit: IF_AUTO when the store commits to git on its own, which it always does here. */
    enum TransactionGitCommitPolicy { IF_AUTO }

    void commit(String message);

    /** Commits at once, with its git commit; there is no delayed commit, so the delay is not used. */
    default void commit(String message, long delayMs, TransactionGitCommitPolicy policy) {
        commit(message);
    }
}
