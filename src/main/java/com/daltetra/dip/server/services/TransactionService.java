/*
 * Owns the config store's root directory and one fair write lock, which it passes to every
 * transaction it opens. Every begin method goes through ConfigTransaction.begin with that same
 * root and lock: reads pass false and no user, and writes pass true and the acting AuthCtx, where
 * null stands for the program itself. The API, ticket and UI variants all resolve the caller
 * through the auth service inside a short read transaction, then open the write as that user. On
 * first start the constructor turns the directory into a git repository with an initial commit.
 */
package com.daltetra.dip.server.services;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.locks.ReentrantLock;

import jakarta.servlet.http.HttpServletRequest;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.PersonIdent;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.transactions.ConfigFileCache;
import com.daltetra.dip.transactions.ConfigTransaction;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.git.IGitManager;
import com.daltetra.dip.transactions.git.jgit.MultiRepositoryProjectsGitManager;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;

/**
 * Opens transactions on the config store ({@code config/} under the data directory, a git repository).
 * One write transaction runs at a time; reads do not wait.
 */
@Service
public class TransactionService {
    /**
     * The fair lock hands itself to waiting threads roughly in arrival order, so a steady stream
     * of writers cannot starve one that has been waiting.
     */
    private final ReentrantLock writeLock = new ReentrantLock(true);
    private final File root;
    private final ConfigFileCache cache = new ConfigFileCache();
    private final MultiRepositoryProjectsGitManager gitManager;

    /**
     * The auth service is injected lazily as a proxy and resolved on first use in
     * beginWriteForAPI, not while this service is being constructed.
     */
    @Autowired @Lazy private MetaAuthService authService;

    public TransactionService() throws GitAPIException, IOException {
        root = ApplicationConfigurator.getFile("config");
        // The directory must exist before git init and before the git manager is built on it;
        // mkdirs does nothing when it is already there.
        root.mkdirs();
        // This runs in the constructor, so the cached-file rule is set before any begin method of
        // this service can open a transaction.
        ConfigTransaction.setCachedFiles(BackendTransactionService::isCachedFile);
        gitManager = new MultiRepositoryProjectsGitManager(root);
        // Only a directory without .git is initialised, so a restart on an existing store keeps
        // its history untouched.
        if (!new File(root, ".git").exists()) {
            try (Git git = Git.init().setDirectory(root).setInitialBranch("master").call()) {
                // Each project's folder is a repository of its own.
                Files.writeString(new File(root, ".gitignore").toPath(), "/projects/\n");
                git.add().addFilepattern(".gitignore").call();
                // A commit needs an identity, so the program's own fixed name is used as both
                // author and committer.
                PersonIdent dip = new PersonIdent("dip", "dip@localhost");
                git.commit().setMessage("Create the config repository").setAuthor(dip).setCommitter(dip).call();
            }
        }
    }

    public Transaction beginRead() {
        return ConfigTransaction.begin(root, writeLock, false, null);
    }

    /** The transaction attached to the thread, or a new read. */
    public Transaction retrieveOrBeginRead() {
        return beginRead();
    }

    /** A write transaction as the caller of the API request. */
    public RWTransaction beginWriteForAPI(HttpServletRequest req) throws DKUSecurityException {
        AuthCtx user;
        // try-with-resources closes the read before the write begins, so the thread holds no read
        // transaction while it waits for the write lock.
        try (Transaction t = beginRead()) {
            user = authService.getTicketOrKey(req);
        }
        // If getTicketOrKey throws DKUSecurityException, the exception propagates and no write
        // transaction is opened.
        return beginWriteAsLoggedInUser(user);
    }

    /** A write transaction as the caller of the request. */
    public RWTransaction beginWriteForTicket(HttpServletRequest req) throws DKUSecurityException {
        return beginWriteForAPI(req);
    }

    /** A write transaction as the caller of an internal route (resolved as for the API). */
    public RWTransaction beginWriteForUI(HttpServletRequest req) throws DKUSecurityException {
        return beginWriteForAPI(req);
    }

    public RWTransaction beginWriteAsLoggedInUser(AuthCtx user) {
        // The write flag is true, and user is the identity the transaction acts as; it is null
        // when called from beginWriteAsDSS.
        return ConfigTransaction.begin(root, writeLock, true, user);
    }

    /** Drops what the store keeps of the file, or of the files under the folder (relative to {@code config/}), so that they are read again. */
    public void invalidateCache(RelFile file) {
        // This is a static call on ConfigTransaction with the relative path as a string, and it
        // does not use the cache field of this service.
        ConfigTransaction.invalidateCache(file.getPath());
    }

    /** A write transaction as the program itself, not as a caller. */
    public RWTransaction beginWriteAsDSS() {
        // A null user stands for the program acting on its own behalf.
        return beginWriteAsLoggedInUser(null);
    }

    public ConfigFileCache getCache() {
        return cache;
    }

    public IGitManager getGitManager() {
        return gitManager;
    }
}
