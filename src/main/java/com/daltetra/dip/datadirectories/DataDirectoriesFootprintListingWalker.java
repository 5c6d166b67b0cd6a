/*
 * Answers the hierarchy's list and measure queries from a file listing instead of the disk. The
 * constructor reads the listing once into a tree of nodes that mirrors the folders. Each node
 * carries the total size and file count of everything under it. Queries map a File under this data
 * directory onto that tree.
 */
package com.daltetra.dip.datadirectories;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A walker that reads the files of a data directory from a listing of them, made elsewhere, rather than
 * from the filesystem: one file a line, its size in bytes, whitespace, then its path, as
 * {@code find <root> -type f -printf '%s %p\n'} writes them. Paths under the listed data directory's
 * root stand for the same paths under this data directory; other lines are skipped.
 */
public class DataDirectoriesFootprintListingWalker implements DataDirectoriesFootprintHierarchy.Walker {
    /**
     * A node's size and nbFiles cover every listed file at or under it. A null children marks a
     * node with no entries, usually a file.
     */
    private static class Node {
        long size;
        long nbFiles;
        Map<String, Node> children;
    }

    private final Node root = new Node();
    private final Path baseFolder;

    public DataDirectoriesFootprintListingWalker(File listing, String datadirRoot, String baseFolder) throws IOException {
        // The base is made absolute and normalized so that find can compare it with any File
        // through startsWith and relativize.
        this.baseFolder = Path.of(baseFolder).toAbsolutePath().normalize();
        root.children = new TreeMap<>();
        Path listedRoot = Path.of(datadirRoot).normalize();
        try (BufferedReader r = Files.newBufferedReader(listing.toPath(), StandardCharsets.UTF_8)) {
            String line;
            while ((line = r.readLine()) != null) {
                // With a limit of 2, spaces inside the path stay in the path. For example, "1024
                // /d/uploads/P/a b.csv" splits into "1024" and "/d/uploads/P/a b.csv". A line
                // whose first field is not all digits is skipped.
                String[] parts = line.trim().split("\\s+", 2);
                if (parts.length < 2 || !parts[0].matches("\\d+")) continue;
                Path p = Path.of(parts[1]).normalize();
                // The root itself is skipped, since relativizing it would give an empty path.
                if (!p.startsWith(listedRoot) || p.equals(listedRoot)) continue;
                add(listedRoot.relativize(p), Long.parseLong(parts[0]));
            }
        }
    }

    /**
     * Every node on the path, the root included, gets the file's size and one more file. For
     * example, uploads/P/a.csv of 10 bytes adds 10 bytes and 1 file to the root, to uploads, to P
     * and to a.csv.
     */
    private void add(Path rel, long size) {
        Node n = root;
        for (int i = 0; i < rel.getNameCount(); i++) {
            n.size += size;
            n.nbFiles++;
            if (n.children == null) n.children = new TreeMap<>();
            n = n.children.computeIfAbsent(rel.getName(i).toString(), k -> new Node());
        }
        n.size += size;
        n.nbFiles++;
    }

    private Node find(File f) {
        Path p = f.toPath().toAbsolutePath().normalize();
        if (!p.startsWith(baseFolder)) return null;
        Node n = root;
        for (Path part : baseFolder.relativize(p)) {
            // Relativizing the base against itself yields one empty name. Skipping it makes
            // find(baseFolder) return the root.
            if (part.toString().isEmpty()) continue;
            n = n.children == null ? null : n.children.get(part.toString());
            if (n == null) return null;
        }
        return n;
    }

    @Override
    public List<String> list(File dir) {
        Node n = find(dir);
        // The keys come sorted, from the TreeMap, and are copied into a new list. Paths not in the
        // listing, and files, list as empty.
        return n == null || n.children == null ? List.of() : new ArrayList<>(n.children.keySet());
    }

    @Override
    public DataDirectoriesFootprintHierarchy.Footprint measure(File f) {
        DataDirectoriesFootprintHierarchy.Footprint ret = new DataDirectoriesFootprintHierarchy.Footprint(f.getName());
        Node n = find(f);
        // A path absent from the listing, or outside the base folder, measures as zero.
        if (n != null) {
            ret.size = n.size;
            ret.nbFiles = n.nbFiles;
        }
        return ret;
    }
}
