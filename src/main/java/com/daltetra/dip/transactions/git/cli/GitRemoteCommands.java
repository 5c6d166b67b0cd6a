/*
 * Outcome of a remote git command: a success flag and the messages gathered while it ran.
 */
package com.daltetra.dip.transactions.git.cli;

import com.daltetra.dip.coremodel.InfoMessage;

/**
 * Git commands that talk to a remote repository.
 */
public class GitRemoteCommands {
    /** Whether the command succeeded, and what it reported. */
    public static class GitCommandResult {
        public boolean commandSucceeded;
        public InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
    }
}
