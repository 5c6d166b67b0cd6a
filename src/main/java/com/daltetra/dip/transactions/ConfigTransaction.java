/*
 * Buffers writes and deletes of config files in memory. On commit it writes them to disk through
 * temporary files and records them as git commits, in the config folder's repository or in a
 * project folder that has its own. Reads check pending changes first, then a static cache shared
 * by all transactions for paths chosen by setCachedFiles, and otherwise the disk. Nesting on one
 * thread only counts depth. The outermost close drops uncommitted changes, detaches the
 * transaction and releases the write lock, so begin and close must be paired on the same thread.
 */
package com.daltetra.dip.transactions;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Predicate;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.utils.JSON;

/**
 * A transaction on the JSON files of the config folder. A write transaction holds the store's write
 * lock until it is closed and keeps its writes in memory until {@link #commit(String)}.
 * Opening a transaction while one is attached to the thread gives back the attached one.
 */
public class ConfigTransaction implements RWTransaction {
    private final File root;
    private final ReentrantLock writeLock;
    final boolean writable;
    private final AuthCtx user;
    /**
     * Maps each path to its new content, in write order. A path is never in both pending and
     * pendingDeletes, because each write or delete removes it from the other.
     */
    private final Map<String, String> pending = new LinkedHashMap<>();
    private final java.util.Set<String> pendingDeletes = new java.util.LinkedHashSet<>();
    private final List<Runnable> afterCommit = new ArrayList<>();
    /**
     * Counts begin calls on this thread; only the close that brings it to zero ends the
     * transaction.
     */
    private int depth = 1;

    /** The committed content of the cached files, by path; empty when there is no such file. */
    private static final Map<String, Optional<String>> cache = new ConcurrentHashMap<>();
    /**
     * Volatile so that a change made by setCachedFiles is seen by every thread; by default no file
     * is cached.
     */
    private static volatile Predicate<String> cachedFiles = p -> false;

    private ConfigTransaction(File root, ReentrantLock writeLock, boolean writable, AuthCtx user) {
        this.root = root;
        this.writeLock = writeLock;
        this.writable = writable;
        this.user = user;
    }

    /** Attaches a new transaction to the thread, or enters the one already attached. */
    public static ConfigTransaction begin(File root, ReentrantLock writeLock, boolean writable, AuthCtx user) {
        ConfigTransaction attached = TransactionContext.attached();
        // A nested begin reuses the attached transaction, so root, lock and user stay those of the
        // outer begin. A read transaction cannot become a write one, since it does not hold the
        // lock.
        if (attached != null) {
            if (writable && !attached.writable) {
                throw new IllegalStateException("Cannot begin a write transaction inside a read transaction");
            }
            attached.depth++;
            return attached;
        }
        // Only writers take the lock, so a second writer on another thread waits here until the
        // first one's outermost close.
        if (writable) writeLock.lock();
        ConfigTransaction t = new ConfigTransaction(root, writeLock, writable, user);
        TransactionContext.attach(t);
        DebugTransactionRegistry.opened(t, writable);
        return t;
    }

    /**
     * Sets the files whose content is kept once read or committed here, so that a change made to them
     * outside this program is seen only once invalidated.
     */
    public static void setCachedFiles(Predicate<String> which) {
        cachedFiles = which;
        // Clearing drops content cached under the earlier rule, which may not match the new one.
        cache.clear();
    }

    /** Drops the kept content of the path and of what is under it; the empty path drops all. */
    /** The committed content of the cached files, by path; empty for a cached absence. */
    static Map<String, Optional<String>> cachedContents() {
        return java.util.Collections.unmodifiableMap(cache);
    }

    public static void invalidateCache(String path) {
        // Matching with a trailing slash means invalidating projects/A drops projects/A/x.json but
        // not projects/AB.
        cache.keySet().removeIf(p -> path.isEmpty() || p.equals(path) || p.startsWith(path + "/"));
    }

    @Override
    public AuthCtx getUser() {
        return user;
    }

    private File file(String path) {
        File f = new File(root, path);
        // Normalizing both paths rejects names such as ../x that would leave the root. The write
        // methods and delete call this only for that check.
        if (!f.toPath().normalize().startsWith(root.toPath().normalize())) {
            throw new IllegalArgumentException("Path outside of the config folder: " + path);
        }
        return f;
    }

    @Override
    public boolean exists(String path) {
        // Pending writes and deletes take precedence over disk, so a transaction sees its own
        // uncommitted changes.
        if (pending.containsKey(path)) return true;
        if (pendingDeletes.contains(path)) return false;
        return cachedFiles.test(path) ? readStringUnsafe(path) != null : file(path).exists();
    }

    @Override
    public boolean isFile(RelFile rf) {
        String path = rf.getPath();
        return pending.containsKey(path) || (!pendingDeletes.contains(path) && file(path).isFile());
    }

    @Override
    public <T> T readObjectUnsafe(String path, Class<T> clazz) {
        String content = readStringUnsafe(path);
        return content == null ? null : JSON.parse(content, clazz);
    }

    @Override
    public String readStringUnsafe(String path) {
        String content = pending.get(path);
        if (content == null) {
            if (pendingDeletes.contains(path)) return null;
            // computeIfAbsent stores an empty Optional for a missing file. Later reads then see
            // the absence without touching disk until the path is invalidated or committed.
            if (cachedFiles.test(path)) return cache.computeIfAbsent(path, p -> Optional.ofNullable(readFile(p))).orElse(null);
            content = readFile(path);
        }
        return content;
    }

    private String readFile(String path) {
        File f = file(path);
        if (!f.isFile()) return null;
        try {
            return Files.readString(f.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read config file " + path, e);
        }
    }

    @Override
    public void writeObject(String path, Object object) {
        if (!writable) throw new IllegalStateException("Not a write transaction");
        file(path);
        pendingDeletes.remove(path);
        // The object is serialized now, so changes made to it after this call are not written.
        pending.put(path, JSON.pretty(object));
    }

    @Override
    public void writeString(String path, String content) {
        if (!writable) throw new IllegalStateException("Not a write transaction");
        file(path);
        pendingDeletes.remove(path);
        pending.put(path, content);
    }

    @Override
    public void commit(String message) {
        if (!writable) throw new IllegalStateException("Not a write transaction");
        // With nothing pending there is no disk write and no git commit, and the afterCommit hooks
        // do not run.
        if (pending.isEmpty() && pendingDeletes.isEmpty()) return;
        try {
            for (Map.Entry<String, String> e : pending.entrySet()) {
                File f = file(e.getKey());
                Files.createDirectories(f.getParentFile().toPath());
                // Each file is written to a hidden temporary file beside it and moved over the
                // target atomically, so a reader never sees a half-written file. The leading dot
                // also keeps the temporary out of listNames.
                File tmp = new File(f.getParentFile(), "." + f.getName() + ".tmp");
                Files.writeString(tmp.toPath(), e.getValue(), StandardCharsets.UTF_8);
                Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            }
            for (String path : pendingDeletes) Files.deleteIfExists(file(path).toPath());
            // The cache is updated only after every disk write and delete has succeeded.
            pending.forEach((path, content) -> {
                if (cachedFiles.test(path)) cache.put(path, Optional.of(content));
            });
            for (String path : pendingDeletes) {
                if (cachedFiles.test(path)) cache.put(path, Optional.empty());
            }
            String who = user == null ? "dip" : user.getIdentifier();
            PersonIdent ident = new PersonIdent(who, who + "@localhost");
            // Files of a project whose folder is a repository go to that repository, the others to config/.
            Map<File, List<String>> byRepository = new LinkedHashMap<>();
            java.util.Set<String> changed = new java.util.LinkedHashSet<>(pending.keySet());
            changed.addAll(pendingDeletes);
            for (String path : changed) {
                File repo = root;
                String inRepo = path;
                // A limit of 3 keeps the rest of the path in one piece. With projects/P1/.git
                // present, projects/P1/recipes/r.json goes to that repository as recipes/r.json.
                String[] parts = path.split("/", 3);
                if (parts.length == 3 && parts[0].equals("projects") && new File(root, "projects/" + parts[1] + "/.git").exists()) {
                    repo = new File(root, "projects/" + parts[1]);
                    inRepo = parts[2];
                }
                byRepository.computeIfAbsent(repo, r -> new ArrayList<>()).add(inRepo);
            }
            for (Map.Entry<File, List<String>> e : byRepository.entrySet()) {
                // One commit per repository touched, all with the same message and identity.
                try (Git git = Git.open(e.getKey())) {
                    for (String path : e.getValue()) {
                        // An update-only add stages the removal of a deleted file.
                        git.add().setUpdate(!new File(e.getKey(), path).exists()).addFilepattern(path).call();
                    }
                    git.commit().setMessage(message).setAuthor(ident).setCommitter(ident).call();
                }
            }
        } catch (IOException | org.eclipse.jgit.api.errors.GitAPIException e) {
            // On failure, the pending changes are kept, and files already moved or deleted stay as
            // they are on disk.
            throw new IllegalStateException("Cannot commit config change: " + message, e);
        }
        pending.clear();
        pendingDeletes.clear();
        // Hooks are copied and cleared before running, so a hook that registers another hook or
        // commits again does not rerun this list.
        List<Runnable> hooks = new ArrayList<>(afterCommit);
        afterCommit.clear();
        hooks.forEach(Runnable::run);
    }

    @Override
    public void close() {
        // Inner closes only decrement, leaving pending changes to the outermost close, which
        // discards whatever was not committed.
        if (--depth > 0) return;
        pending.clear();
        pendingDeletes.clear();
        afterCommit.clear();
        TransactionContext.detach();
        DebugTransactionRegistry.closed();
        if (writable) writeLock.unlock();
    }

    @Override
    public void delete(String path) {
        if (!writable) throw new IllegalStateException("Not a write transaction");
        file(path);
        pending.remove(path);
        // A later write to the same path cancels this delete.
        pendingDeletes.add(path);
    }

    @Override
    public void afterCommit(Runnable hook) {
        if (!writable) throw new IllegalStateException("Not a write transaction");
        afterCommit.add(hook);
    }

    @Override
    public List<String> listNames(String dirPath) {
        // A TreeSet sorts the names and merges the entries from disk with the pending ones.
        java.util.TreeSet<String> names = new java.util.TreeSet<>();
        String[] onDisk = file(dirPath).list();
        if (onDisk != null) {
            for (String n : onDisk) {
                // Hidden names, such as .git and commit temporaries, are left out, as are entries
                // deleted in this transaction.
                if (!n.startsWith(".") && !pendingDeletes.contains(dirPath + "/" + n)) names.add(n);
            }
        }
        for (String p : pending.keySet()) {
            // A pending file adds its first name segment under the folder, so a file in a new
            // subfolder lists that subfolder: dirPath a with pending a/b/c.json adds b.
            if (p.startsWith(dirPath + "/")) names.add(p.substring(dirPath.length() + 1).split("/")[0]);
        }
        return new ArrayList<>(names);
    }
}
