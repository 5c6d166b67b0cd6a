/*
 * Joins the read view, the commit and the writing user into one write transaction, and adds
 * commitV as a formatting shortcut over the single commit path.
 */
package com.daltetra.dip.transactions.ifaces;

/**
 * A write to the config store: writes are seen by this transaction at once, land on disk with
 * {@link #commit(String)} (which also makes a git commit as the transaction's user), and are
 * discarded if the transaction is closed without a commit.
 */
public interface RWTransaction extends Transaction, MinimalRWTransaction, RWTransactionRef {
    void writeObject(String path, Object object);

    /**
     * The commit declared by MinimalRWTransaction is the same method, so the delayed-commit
     * default there also ends up here.
     */
    @Override
    void commit(String message);

    /**
     * Builds the message with String.format, so args must match fmt and a stray % in fmt throws
     * before anything is committed.
     */
    default void commitV(String fmt, Object... args) {
        commit(String.format(fmt, args));
    }

    /** Writes a file of any text content (not only JSON). */
    void writeString(String path, String content);

    /** Removes the file; like writes, the removal lands on commit. */
    void delete(String path);

    /** Runs the hook once this transaction's next commit has landed; dropped if it closes without one. */
    void afterCommit(Runnable hook);
}
