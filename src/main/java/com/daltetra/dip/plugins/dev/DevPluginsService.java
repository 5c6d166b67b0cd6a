/*
 * Manages the plugins under plugins/dev that are developed in place. It lists their file trees,
 * serves their text and raw content, and applies edits that each end in a git commit authored by
 * the caller. Every edit goes through edit(): it resolves the folder, takes the plugin's lock from
 * the shared locks map, runs the change and then calls initRepository. The same lock is passed to
 * ConfigTransaction.begin for reads. Caller paths are confined by item(). Creation runs as a
 * background future that either writes an empty plugin or clones a repository, and it deletes the
 * folder when anything fails.
 */
package com.daltetra.dip.plugins.dev;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.PersonIdent;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.plugins.IPluginsRegistryService;
import com.daltetra.dip.plugins.RegularPluginsRegistryService;
import com.daltetra.dip.plugins.model.PluginDesc;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.transactions.ConfigTransaction;
import com.daltetra.dip.transactions.git.jgit.ProjectsJGitService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.gson.reflect.TypeToken;

/**
 * Plugins in development: folders {@code plugins/dev/<id>}, each a git repository. Every edit of their
 * files is a commit as the caller. Item paths are relative to the plugin's folder; a path that leaves it,
 * or reaches its {@code .git}, is refused.
 */
@Service
public class DevPluginsService {
    static DKULogger logger = DKULogger.getLogger("dku.plugins.dev");

    @Autowired private FutureService futureService;
    @Autowired private RegularPluginsRegistryService registryService;

    /**
     * There is one lock per plugin id, made on first use and kept for the service's lifetime.
     * computeIfAbsent on the concurrent map gives two threads asking for the same id the same
     * lock.
     */
    private final Map<String, ReentrantLock> locks = new ConcurrentHashMap<>();

    public enum DevPluginBootstrapMode { EMPTY, GIT_CLONE }

    /** Opens reads of a dev plugin's files, paths relative to its folder. */
    public interface TransactionProvider {
        Transaction beginRead();
    }

    /** The lock edits and git commands of the dev plugin hold. */
    ReentrantLock lock(String pluginId) {
        return locks.computeIfAbsent(pluginId, id -> new ReentrantLock());
    }

    public boolean isPluginDev(String pluginId) {
        // checkPluginId runs before the id becomes a path segment. A malformed id therefore throws
        // IllegalArgumentException instead of returning false.
        return ApplicationConfigurator.getFile("plugins", "dev", RegularPluginsRegistryService.checkPluginId(pluginId)).isDirectory();
    }

    /** The dev plugin's folder; fails with a 404 if there is no such dev plugin. */
    public File getDevFolder(String pluginId) {
        if (!isPluginDev(pluginId)) throw new NotFoundException("Dev plugin not found: " + pluginId);
        return ApplicationConfigurator.getFile("plugins", "dev", pluginId);
    }

    private static Path item(File folder, String itemPath) {
        // The root is made absolute and normalized so that the startsWith test below compares
        // paths of the same form.
        Path root = folder.toPath().toAbsolutePath().normalize();
        // A null path becomes "", which resolves to the root itself and is refused below.
        Path p = root.resolve(StringUtils.defaultString(itemPath)).normalize();
        // With root /d/p: "a/../b.py" gives /d/p/b.py, which is accepted. "../q" gives /d/q,
        // outside the root, and is refused. "", "." and any path whose first segment is .git are
        // refused. An absolute path resolves to itself and passes only when it lies under the
        // root.
        if (!p.startsWith(root) || p.equals(root) || root.relativize(p).getName(0).toString().equals(".git")) {
            throw new IllegalArgumentException("Invalid path in plugin: '" + itemPath + "'");
        }
        return p;
    }

    // ---------------------------------------------------------------- reading

    /** The plugin's files (installed or dev) as a zip, without its git data and install state. */
    public void streamPluginContent_NT(String pluginId, OutputStream out) throws IOException {
        // The folder comes from the registry, so this serves installed and dev plugins alike.
        Path root = registryService.getActualPluginFolder(pluginId).toPath();
        List<Path> files;
        // Closing the walk stream releases directory handles. Sorting gives a stable entry order
        // in the zip.
        try (var walk = Files.walk(root)) {
            files = walk.filter(Files::isRegularFile).sorted().toList();
        }
        try (ZipOutputStream zos = new ZipOutputStream(out)) {
            for (Path f : files) {
                // Converting separators to '/' lets the skip test below work on any OS. Only the
                // top-level .git tree and the top-level state.json are left out.
                String rel = root.relativize(f).toString().replace(File.separatorChar, '/');
                if (rel.startsWith(".git/") || rel.equals("state.json")) continue;
                // Entries are prefixed with the plugin id, so the zip unpacks into a single
                // folder.
                zos.putNextEntry(new ZipEntry(pluginId + "/" + rel));
                Files.copy(f, zos);
                zos.closeEntry();
            }
        }
    }

    public List<FolderEditorService.FolderContent> getDevPluginContent_NT(String pluginId) {
        File folder = getDevFolder(pluginId);
        List<FolderEditorService.FolderContent> ret = new ArrayList<>();
        for (File c : children(folder)) ret.add(describe(folder, c));
        return ret;
    }

    private static List<File> children(File dir) {
        // .git is hidden at every level. A null from listFiles (not a directory, or unreadable)
        // gives an empty list.
        File[] cs = dir.listFiles(f -> !f.getName().equals(".git"));
        if (cs == null) return List.of();
        Arrays.sort(cs, Comparator.comparing(File::getName));
        return Arrays.asList(cs);
    }

    private static FolderEditorService.FolderContent describe(File root, File f) {
        FolderEditorService.FolderContent fc = new FolderEditorService.FolderContent();
        fc.name = f.getName();
        // For example, <root>/python-lib/a.py gives "python-lib/a.py".
        fc.path = root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
        fc.folder = f.isDirectory();
        fc.lastModified = f.lastModified();
        if (fc.folder) {
            fc.children = new ArrayList<>();
            // Folders recurse over their whole subtree; size and MIME type are filled in for files
            // only.
            for (File c : children(f)) fc.children.add(describe(root, c));
        } else {
            fc.size = f.length();
            fc.mimeType = DKUtils.probeContentTypeWithFallback(f);
        }
        return fc;
    }

    public TransactionProvider getTransactionProvider(String pluginId) {
        File folder = getDevFolder(pluginId);
        // The folder is resolved once, when the provider is made. Each beginRead then opens a new
        // transaction over it, passing the plugin's lock.
        return () -> ConfigTransaction.begin(folder, lock(pluginId), false, null);
    }

    /** The file with its text, or the folder with its tree. */
    public FolderEditorService.FolderContent getFileDetails(String pluginId, String itemPath, Transaction t) {
        File folder = getDevFolder(pluginId);
        Path p = item(folder, itemPath);
        // This is the normalized item path; for example, "a/./b.txt" becomes "a/b.txt". The
        // transaction is queried with it.
        String rel = folder.toPath().toAbsolutePath().normalize().relativize(p).toString().replace(File.separatorChar, '/');
        if (!t.exists(rel)) throw new NotFoundException("No file or folder " + itemPath + " in plugin " + pluginId);
        // The root is made absolute so that describe's relativize gets two absolute paths, which
        // Path.relativize needs.
        FolderEditorService.FolderContent fc = describe(folder.getAbsoluteFile(), p.toFile());
        if (!fc.folder) {
            // Only files get their text; a folder carries its tree instead.
            fc.data = t.readStringUnsafe(rel);
            fc.dataEncoding = "utf-8";
        }
        return fc;
    }

    public void getRawDevPluginContent_NT(HttpServletResponse resp, String pluginId, String itemPath) throws IOException {
        // Bytes are read straight from disk, outside any transaction and without the plugin's
        // lock.
        File f = item(getDevFolder(pluginId), itemPath).toFile();
        if (!f.exists()) throw new NotFoundException("No file " + itemPath + " in plugin " + pluginId);
        if (f.isDirectory()) throw new IllegalArgumentException(itemPath + " is a folder");
        resp.setContentType(DKUtils.probeContentTypeWithFallback(f));
        // The length is declared before the body is written.
        resp.setContentLengthLong(f.length());
        Files.copy(f.toPath(), resp.getOutputStream());
    }

    // ---------------------------------------------------------------- editing

    private interface Edit {
        void run(File folder) throws IOException;
    }

    /**
     * The edit and the commit both run under the plugin's lock, so edits of one plugin are applied
     * and committed one at a time. If the edit throws, initRepository is skipped; any disk changes
     * it already made are picked up by the next commit, which stages everything.
     */
    private void edit(String pluginId, AuthCtx authCtx, String message, Edit edit) throws IOException, GitAPIException {
        File folder = getDevFolder(pluginId);
        ReentrantLock lock = lock(pluginId);
        lock.lock();
        try {
            edit.run(folder);
            initRepository(folder, authCtx, message);
        } finally {
            lock.unlock();
        }
    }

    /** Writes the file (its folders are made as needed). */
    public void setOrAddDevPluginContent_NT(String pluginId, String itemPath, String data, AuthCtx authCtx) throws IOException, GitAPIException {
        edit(pluginId, authCtx, "Edit " + itemPath, folder -> {
            Path p = item(folder, itemPath);
            // A folder at the path is refused rather than replaced.
            if (Files.isDirectory(p)) throw new IllegalArgumentException(itemPath + " is a folder");
            // item() never returns the root, so p always has a parent inside the plugin folder.
            Files.createDirectories(p.getParent());
            Files.writeString(p, data, StandardCharsets.UTF_8);
        });
    }

    /** Makes an empty folder (kept in git by a {@code .gitkeep} file), or an empty file. */
    public void addDevPluginContent_NT(String pluginId, String itemPath, boolean isFolder, AuthCtx authCtx) throws IOException, GitAPIException {
        edit(pluginId, authCtx, "Add " + itemPath, folder -> {
            Path p = item(folder, itemPath);
            if (Files.exists(p)) throw new IllegalArgumentException(itemPath + " already exists");
            Files.createDirectories(isFolder ? p : p.getParent());
            // Git tracks files only, so a new folder is recorded through its placeholder; for
            // example, "lib" creates lib/.gitkeep.
            Files.createFile(isFolder ? p.resolve(FolderEditorService.KEEP) : p);
        });
    }

    public void removeDevPluginContent_NT(String pluginId, String itemPath, AuthCtx authCtx) throws IOException, GitAPIException {
        edit(pluginId, authCtx, "Remove " + itemPath, folder -> {
            File f = item(folder, itemPath).toFile();
            if (!f.exists()) throw new NotFoundException("No file or folder " + itemPath);
            // forceDelete also removes folders with their contents. The update-mode add in
            // initRepository stages the removal.
            FileUtils.forceDelete(f);
        });
    }

    public void renameDevPluginContent_NT(String pluginId, String oldPath, String newName, AuthCtx authCtx) throws IOException, GitAPIException {
        // With oldPath "python-lib/a.py" and newName "b.py", the parent is "python-lib", giving
        // "python-lib/b.py". For "a.py", substringBeforeLast finds no '/' and returns the whole
        // string, so the equality test gives just "b.py". A trailing '/' is stripped first.
        String parent = StringUtils.substringBeforeLast(StringUtils.removeEnd(oldPath, "/"), "/");
        moveDevPluginContent_NT(pluginId, oldPath, parent.equals(StringUtils.removeEnd(oldPath, "/")) ? newName : parent + "/" + newName, authCtx);
    }

    /** Moves the file or folder to the new path, which must be free. */
    public void moveDevPluginContent_NT(String pluginId, String oldPath, String newPath, AuthCtx authCtx) throws IOException, GitAPIException {
        edit(pluginId, authCtx, "Move " + oldPath + " to " + newPath, folder -> {
            Path from = item(folder, oldPath);
            Path to = item(folder, newPath);
            if (!Files.exists(from)) throw new NotFoundException("No file or folder " + oldPath);
            if (Files.exists(to)) throw new IllegalArgumentException(newPath + " already exists");
            // Path.startsWith compares whole name elements, so moving "lib" to "lib/sub" is
            // refused, but moving it to "lib2" is allowed.
            if (to.startsWith(from)) throw new IllegalArgumentException("Cannot move " + oldPath + " into itself");
            Files.createDirectories(to.getParent());
            Files.move(from, to);
        });
    }

    // ---------------------------------------------------------------- creation, repository

    /** Makes the folder a git repository if it is not one, then commits all its changes (if any) as the caller. */
    public void initRepository(File folder, AuthCtx authCtx, String message) throws IOException, GitAPIException {
        // A new repository starts on branch master and is closed at once, then reopened below.
        if (!new File(folder, ".git").exists()) Git.init().setDirectory(folder).setInitialBranch("master").call().close();
        try (Git git = Git.open(folder)) {
            // The plain add stages new and modified files. The update-mode add also stages
            // deletions of tracked files, which the plain add does not.
            git.add().addFilepattern(".").call();
            git.add().setUpdate(true).addFilepattern(".").call();
            // No commit is made when nothing changed and a HEAD already exists. A repository
            // without HEAD still gets its first commit, which is allowed even when empty.
            if (git.status().call().isClean() && git.getRepository().resolve("HEAD") != null) return;
            PersonIdent ident = ProjectsJGitService.ident(authCtx);
            git.commit().setMessage(message).setAuthor(ident).setCommitter(ident).setAllowEmpty(true).call();
        }
    }

    /** Clones the repository into the folder, then checks out the branch, tag or commit when one is given. */
    public static void cloneAt(String repository, String checkout, File folder) throws GitAPIException {
        try (Git git = Git.cloneRepository().setURI(repository).setDirectory(folder).call()) {
            if (StringUtils.isNotBlank(checkout)) {
                // The checkout counts as a remote branch when origin has a branch of that exact
                // name.
                boolean remoteBranch = git.branchList().setListMode(org.eclipse.jgit.api.ListBranchCommand.ListMode.REMOTE).call().stream()
                        .anyMatch(r -> r.getName().equals("refs/remotes/origin/" + checkout));
                // When the clone already sits on that branch (the remote's default), nothing is
                // done. Otherwise a local branch is created from origin/<name>.
                if (remoteBranch && !checkout.equals(git.getRepository().getBranch())) {
                    git.checkout().setCreateBranch(true).setName(checkout).setStartPoint("origin/" + checkout).call();
                } else if (!remoteBranch) {
                    // Any other name is checked out as given, such as a tag or commit id, which
                    // can leave HEAD detached.
                    git.checkout().setName(checkout).call();
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read clone of " + repository, e);
        }
    }

    /**
     * Creates the dev plugin in the background: an empty one (a {@code plugin.json}), or a clone of the
     * git repository (of its subpath only, then without the repository's history).
     */
    public FutureResponse<InfoMessage> startCreatePlugin(String pluginId, DevPluginBootstrapMode mode, String gitRepository, String gitCheckout, String gitSubpath, AuthCtx authCtx) throws InterruptedException {
        RegularPluginsRegistryService.checkPluginId(pluginId);
        // The id must be free among both installed and dev plugins.
        if (isPluginDev(pluginId) || ApplicationConfigurator.getFile("plugins", "installed", pluginId).exists()) {
            throw new IllegalArgumentException("A plugin " + pluginId + " already exists");
        }
        // A null mode means EMPTY.
        DevPluginBootstrapMode m = mode == null ? DevPluginBootstrapMode.EMPTY : mode;
        // This check runs before the future starts, so a request without a repository fails in the
        // call itself.
        if (m == DevPluginBootstrapMode.GIT_CLONE && StringUtils.isBlank(gitRepository)) throw new IllegalArgumentException("No git repository given");
        File folder = ApplicationConfigurator.getFile("plugins", "dev", pluginId);
        return futureService.runFuture(new SimpleFutureThread<InfoMessage>(authCtx, "plugindev-create") {
            @Override
            public FuturePayload getPayload() {
                return FuturePayload.newSimple("plugindev-create", "Create dev plugin " + pluginId);
            }

            @Override
            protected InfoMessage compute() throws Exception {
                try {
                    bootstrap();
                } catch (Exception e) {
                    // Any failure removes whatever was created in the plugin folder, then rethrows
                    // so that the future reports the error.
                    FileUtils.deleteQuietly(folder);
                    throw e;
                }
                return InfoMessage.of(InfoMessage.Severity.SUCCESS, IPluginsRegistryService.PluginCodes.INFO_PLUGIN_DONE, "Dev plugin created", "Dev plugin " + pluginId + " created");
            }

            private void bootstrap() throws Exception {
                if (m == DevPluginBootstrapMode.EMPTY) {
                    PluginDesc desc = new PluginDesc();
                    desc.id = pluginId;
                    desc.version = "0.0.1";
                    // The new descriptor holds only the id, version 0.0.1 and a label equal to the
                    // id.
                    desc.meta.label = pluginId;
                    Files.createDirectories(folder.toPath());
                    Files.writeString(new File(folder, "plugin.json").toPath(), JSON.pretty(desc));
                    initRepository(folder, authCtx, "Create plugin " + pluginId);
                } else if (StringUtils.isBlank(gitSubpath)) {
                    // A whole-repository clone keeps the repository's history and remote. It is
                    // not passed to initRepository.
                    cloneAt(gitRepository, gitCheckout, folder);
                } else {
                    // AutoDelete removes the temporary clone when this block closes, after the
                    // copy is done.
                    try (AutoDelete tmp = DSSTempUtils.getTempFolder("plugin-clones")) {
                        File clone = new File(tmp, "repo");
                        cloneAt(gitRepository, gitCheckout, clone);
                        // item() confines the subpath to the clone and refuses its .git.
                        Path sub = item(clone, gitSubpath);
                        if (!Files.isDirectory(sub)) throw new IllegalArgumentException("No folder " + gitSubpath + " in " + gitRepository);
                        // Only the subfolder's files are copied, so the new plugin's repository
                        // starts with a single commit below.
                        FileUtils.copyDirectory(sub.toFile(), folder);
                    }
                    initRepository(folder, authCtx, "Create plugin " + pluginId + " from " + gitRepository);
                }
            }
        }, 0L, new TypeToken<FutureResponse<InfoMessage>>() {});
    }
}
