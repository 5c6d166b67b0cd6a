/*
 * Reads and edits a folder of the config store, given as a RelFile under config/, through the
 * caller's transaction rather than on disk directly. checkItem validates paths, configPath maps
 * them to store paths, and file() maps them to disk files. Listings and existence come from the
 * transaction, while sizes, dates and the bytes read for moves come from disk. The store holds
 * files only: moves become per-file text copies plus deletes, and folders that end up empty are
 * deleted from disk once the commit is done.
 */
package com.daltetra.dip.plugins.dev;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.springframework.stereotype.Service;

import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.git.GitModel;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;

/**
 * Edits the files of a folder of the config store (a code folder such as a project's library) through
 * the caller's transaction: writes, moves and removals land with its commit. Item paths are relative
 * to the folder; a path that leaves it is refused. An empty folder is kept by a hidden
 * {@code .gitkeep} file, so that it lives in git like the rest.
 */
@Service
public class FolderEditorService {
    static DKULogger logger = DKULogger.getLogger("dku.folders.editor");

    /**
     * This placeholder name is package-visible, and DevPluginsService uses it too.
     */
    static final String KEEP = ".gitkeep";

    public static class FolderContent {
        public String name;
        /** Relative to the edited folder, with '/' separators. */
        public String path;
        public boolean folder;
        public String mimeType;
        public long size;
        public long lastModified;
        /** The items of a folder, sorted by name; null for a file. */
        public List<FolderContent> children;
        /** The content of a file, when asked, in {@link #dataEncoding}. */
        public String data;
        public String dataEncoding;
        /** For a folder that mirrors a folder of a git repository: the reference, without password. */
        public GitModel.GitReference gitReference;
    }

    /** The whole tree of the folder: its items and theirs. */
    public List<FolderContent> getFolderContent(RelFile root, Transaction t) {
        List<FolderContent> ret = new ArrayList<>();
        // configPath runs before the directory test, so a root outside config/ fails even when it
        // is missing on disk.
        String dir = configPath(root);
        // A folder missing on disk gives an empty list, not an error.
        if (!root.toFile().isDirectory()) return ret;
        for (String name : t.listNames(dir)) ret.add(describe(root, name, t));
        return ret;
    }

    /** One item; a folder comes with its tree, a file with its content when {@code withData}. */
    public FolderContent getFolderContent(RelFile root, String itemPath, boolean withData, String dataEncoding, Transaction t) throws IOException {
        String path = checkItem(root, itemPath);
        if (!t.exists(configPath(root, path))) throw new NotFoundException("No file or folder " + itemPath);
        FolderContent fc = describe(root, path, t);
        if (withData && !fc.folder) {
            // Null, empty or any case of "utf-8" reads text through the transaction. "base64"
            // reads raw bytes from disk, which also suits binary files.
            if (dataEncoding == null || dataEncoding.isEmpty() || dataEncoding.equalsIgnoreCase("utf-8")) {
                fc.data = t.readStringUnsafe(configPath(root, path));
                fc.dataEncoding = "utf-8";
            } else if (dataEncoding.equalsIgnoreCase("base64")) {
                fc.data = Base64.getEncoder().encodeToString(Files.readAllBytes(file(root, path).toPath()));
                fc.dataEncoding = "base64";
            } else {
                throw new IllegalArgumentException("Unknown data encoding '" + dataEncoding + "': use utf-8 or base64");
            }
        }
        return fc;
    }

    /** Writes the file (its folders are made as needed). */
    public void setOrAddFolderContent(RelFile root, String itemPath, String data, RWTransaction t) {
        String path = checkItem(root, itemPath);
        // This test uses the disk: a path that is a folder there is refused.
        if (file(root, path).isDirectory()) throw new IllegalArgumentException(itemPath + " is a folder");
        t.writeString(configPath(root, path), data);
    }

    /** Makes an empty folder, or an empty file. */
    public void addFolderContent(RelFile root, String itemPath, boolean isFolder, RWTransaction t) {
        String path = checkItem(root, itemPath);
        if (t.exists(configPath(root, path))) throw new IllegalArgumentException(itemPath + " already exists");
        // For a folder, for example "lib", the method writes an empty lib/.gitkeep.
        t.writeString(configPath(root, isFolder ? path + "/" + KEEP : path), "");
    }

    /** Renames the item in its folder. */
    public void renameFolderContent(RelFile root, String oldPath, String newName, RWTransaction t) throws IOException {
        String path = checkItem(root, oldPath);
        int slash = path.lastIndexOf('/');
        // For example, "lib/a.py" with "b.py" gives "lib/b.py", and a top-level "a.py" gives
        // "b.py".
        moveFolderContent(root, path, slash < 0 ? newName : path.substring(0, slash + 1) + newName, t);
    }

    /** Moves the file or folder (with everything in it) to the new path, which must be free. */
    public void moveFolderContent(RelFile root, String oldPath, String newPath, RWTransaction t) throws IOException {
        String from = checkItem(root, oldPath);
        String to = checkItem(root, newPath);
        File src = file(root, from);
        if (!src.exists()) throw new NotFoundException("No file or folder " + oldPath);
        if (t.exists(configPath(root, to))) throw new IllegalArgumentException(newPath + " already exists");
        // The added "/" means "lib" may move to "lib2" but not to "lib/x".
        if (to.startsWith(from + "/")) throw new IllegalArgumentException("Cannot move " + oldPath + " into itself");
        List<String> files = new ArrayList<>();
        // For a file, listFiles yields the single entry "", and source and target below are then
        // the paths themselves.
        listFiles(src, "", files);
        // An empty folder has no files to copy, so the target gets a .gitkeep to keep it.
        if (src.isDirectory() && files.isEmpty()) t.writeString(configPath(root, to + "/" + KEEP), "");
        for (String f : files) {
            String source = src.isDirectory() ? from + "/" + f : from;
            String target = src.isDirectory() ? to + "/" + f : to;
            // Each file is read from disk as text, written at its target, then deleted at its
            // source. A file that is not valid UTF-8 throws IllegalArgumentException.
            t.writeString(configPath(root, target), readText(file(root, source), source));
            t.delete(configPath(root, source));
        }
        removeEmptyFoldersAfterCommit(src, t);
    }

    /** Removes the file, or the folder with everything in it. */
    public void removeFolderContent(RelFile root, String itemPath, RWTransaction t) {
        String path = checkItem(root, itemPath);
        File f = file(root, path);
        if (!f.exists()) throw new NotFoundException("No file or folder " + itemPath);
        List<String> files = new ArrayList<>();
        listFiles(f, "", files);
        // For a folder, every file beneath it is deleted; for a file, the single "" entry maps to
        // the path itself.
        for (String rel : files) t.delete(configPath(root, f.isDirectory() ? path + "/" + rel : path));
        removeEmptyFoldersAfterCommit(f, t);
    }

    // ---------------------------------------------------------------- paths

    /** The item path, normalized; fails if it is the folder itself or lies outside it. */
    private static String checkItem(RelFile root, String itemPath) {
        // The traversal check is skipped on append; the strict-child test is what confines the
        // path, refusing "", "." and "../x".
        RelFile item = root.appendPath_withoutDirectoryTraversalCheck(itemPath);
        if (!item.isStrictChildOf(root)) throw new IllegalArgumentException("Invalid path in folder: '" + itemPath + "'");
        // This strips the root and its '/'; for example, root config/projects/P/lib and item
        // config/projects/P/lib/a/b.py give "a/b.py".
        return item.getPath().substring(root.getPath().length() + 1);
    }

    /** The path in the config store (relative to {@code config/}). */
    private static String configPath(RelFile root) {
        String p = root.getPath();
        // For example, "config/projects/P/lib" gives "projects/P/lib"; any root not under config/
        // is refused.
        if (!p.startsWith("config/")) throw new IllegalArgumentException("Not a folder of the config store: " + p);
        return p.substring("config/".length());
    }

    private static String configPath(RelFile root, String path) {
        return configPath(root) + "/" + path;
    }

    private static File file(RelFile root, String path) {
        return new File(root.toFile(), path);
    }

    private FolderContent describe(RelFile root, String path, Transaction t) {
        File f = file(root, path);
        FolderContent fc = new FolderContent();
        fc.path = path;
        fc.name = path.substring(path.lastIndexOf('/') + 1);
        fc.folder = f.isDirectory();
        fc.lastModified = f.lastModified();
        if (fc.folder) {
            fc.children = new ArrayList<>();
            // Children are listed by the transaction, while dates and sizes above come from disk.
            for (String name : t.listNames(configPath(root, path))) fc.children.add(describe(root, path + "/" + name, t));
        } else {
            fc.size = f.length();
            fc.mimeType = URLConnection.guessContentTypeFromName(fc.name);
            // A name with no guessable type falls back to text/plain.
            if (fc.mimeType == null) fc.mimeType = "text/plain";
        }
        return fc;
    }

    /** Every file under the folder (hidden ones too), relative to it; for a file, the file itself as "". */
    private static void listFiles(File f, String rel, List<String> out) {
        File[] children = f.listFiles();
        // A null from listFiles means f is not a directory (or is unreadable). Only a plain file
        // is added, so an empty folder contributes nothing.
        if (children == null) {
            if (f.isFile()) out.add(rel);
            return;
        }
        for (File c : children) listFiles(c, rel.isEmpty() ? c.getName() : rel + "/" + c.getName(), out);
    }

    /** The file as UTF-8 text; the store keeps text only, so other content is refused rather than altered. */
    private static String readText(File f, String path) throws IOException {
        try {
            // A new decoder reports malformed bytes as an exception instead of replacing them.
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(Files.readAllBytes(f.toPath()))).toString();
        } catch (CharacterCodingException e) {
            throw new IllegalArgumentException("Cannot move " + path + ": not a UTF-8 text file");
        }
    }

    /** The store removes files only; the folders they leave empty go once the transaction commits. */
    private static void removeEmptyFoldersAfterCommit(File f, RWTransaction t) {
        if (!f.isDirectory()) return;
        // The cleanup is registered to run after the transaction commits.
        t.afterCommit(() -> removeEmptyFolders(f));
    }

    private static void removeEmptyFolders(File dir) {
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File c : children) removeEmptyFolders(c);
        // Children are handled first, so nested empty folders go before their parents. delete
        // fails on a folder that still holds files, and that folder is kept. A file reaching this
        // method is left alone, because its listFiles is null.
        if (!dir.delete() && dir.exists()) logger.debug("Folder kept, not empty: " + dir);
    }
}
