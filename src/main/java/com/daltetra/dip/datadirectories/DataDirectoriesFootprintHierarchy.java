/*
 * Measures what the data directory takes on disk, split into per-project folders, orphan keys,
 * instance-wide entries and unknown entries. Each query lists folders and measures paths through
 * one Walker. That walker is the filesystem unless forceDefaultWalker set another one before this
 * hierarchy was made. Footprint accumulates totals from its parts and keeps those parts as
 * children only when asked. The rest of the data directory is split so that the per-project
 * folders under config/projects are left out of the instance-wide config total.
 */
package com.daltetra.dip.datadirectories;

import com.daltetra.dip.server.services.ProjectsService;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * The layout of the data directory: which folders hold one sub-folder per project, which belong to the
 * whole instance, and what else is there. Sizes come from a walker: the filesystem, unless a walker was
 * forced.
 */
public class DataDirectoriesFootprintHierarchy {
    /** Folders that hold one sub-folder per project, named by its key. */
    static final List<String> PROJECT_STORES = List.of("config/projects", "managed_datasets", "managed_folders",
            "knowledge_banks", "uploads", "wiki-uploads", "saved_models", "analysis-data", "analysis_data",
            "project_resources", "prompt_studios", "jobs", "scenarios", "insights-data", "graphics-exports",
            "code-studios", "sql_notebooks_history", "prepared_bundles", "apinode-packages");

    /** Top-level folders and files of the whole instance; of config, what is not config/projects. */
    static final List<String> GLOBAL_ENTRIES = List.of("config", "run", "tmp", "databases", "data-catalog", "secrets",
            "code-envs", "plugins", "clusters", "business-apps", "code-studio-templates", "project-deployer",
            "project-standards", "jupyter-run", "flow-documentations", "model-documentations", "install-id");

    /** Sizes and listings of the data directory's folders. */
    public interface Walker {
        /** The names of the entries of a folder, sorted; none if it is no folder. */
        List<String> list(File dir) throws IOException;

        /** The size and number of files of a file or of all under a folder. */
        Footprint measure(File f) throws IOException;
    }

    /** What a folder (or a group of folders) takes on disk. */
    public static class Footprint {
        public String name;
        public long size;
        public long nbFiles;
        /** Its parts; none when a summary only is asked. */
        public List<Footprint> children;

        public Footprint(String name) {
            this.name = name;
        }

        /**
         * The sizes and file counts are always summed into this footprint, whether or not the
         * child is kept. With keep false, children stays null, so a summary carries totals only.
         */
        void add(Footprint child, boolean keep) {
            size += child.size;
            nbFiles += child.nbFiles;
            if (keep) {
                if (children == null) children = new ArrayList<>();
                children.add(child);
            }
        }
    }

    /**
     * The field is volatile so that a walker forced on one thread is seen by constructors on other
     * threads. Hierarchies that already exist keep the walker they took.
     */
    private static volatile Walker forcedWalker;

    private final File baseFolder;
    private final Walker walker;

    public DataDirectoriesFootprintHierarchy(File baseFolder) {
        this.baseFolder = baseFolder;
        // The field is read once into a local, so the null check and the assignment see the same
        // walker even if it is changed at the same moment.
        Walker w = forcedWalker;
        this.walker = w != null ? w : new FileSystemWalker();
    }

    /** Every hierarchy made from now on walks with this walker; null goes back to the filesystem. */
    public static void forceDefaultWalker(Walker walker) {
        forcedWalker = walker;
    }

    /** A top-level entry, store folder or project folder, by its path in the data directory. */
    Footprint measure(String relPath) throws IOException {
        Footprint ret = walker.measure(new File(baseFolder, relPath));
        // The walker names the footprint after the last path segment, and this replaces it with
        // the full relative path. For example, "managed_datasets/ABC" is kept, rather than just
        // "ABC".
        ret.name = relPath;
        return ret;
    }

    /** The folders of one project key, one per store in which it has one. */
    Footprint projectFolders(String projectKey) throws IOException {
        Footprint ret = new Footprint(projectKey);
        for (String store : PROJECT_STORES) {
            // Each store is listed anew for each key. A key with no folder in any store gives a
            // footprint of size 0, with null children.
            if (walker.list(new File(baseFolder, store)).contains(projectKey)) ret.add(measure(store + "/" + projectKey), true);
        }
        return ret;
    }

    /** The keys with folders in the stores that are not keys of projects. */
    Set<String> orphanKeys(Collection<String> projectKeys) throws IOException {
        // The TreeSet sorts the keys and counts only once a key that has folders in several
        // stores.
        Set<String> ret = new TreeSet<>();
        for (String store : PROJECT_STORES) {
            for (String name : walker.list(new File(baseFolder, store))) {
                // Names that are not valid project keys are skipped here; unknownEntries reports
                // them instead.
                if (ProjectsService.isValidProjectKey(name) && !projectKeys.contains(name)) ret.add(name);
            }
        }
        return ret;
    }

    /** The instance-wide entries, config without its projects. */
    Footprint global() throws IOException {
        Footprint ret = new Footprint("global");
        List<String> top = walker.list(baseFolder);
        for (String entry : GLOBAL_ENTRIES) {
            // Only entries present at the top level are measured, so absent ones add no zero-sized
            // children.
            if (!top.contains(entry)) continue;
            Footprint f = measure(entry);
            // config/projects is left out of config here because projectFolders already counts
            // each project's part of it. For example, config at 100 MB with 80 MB in
            // config/projects counts as 20 MB.
            if (entry.equals("config")) {
                Footprint projects = measure("config/projects");
                f.size -= projects.size;
                f.nbFiles -= projects.nbFiles;
            }
            ret.add(f, true);
        }
        return ret;
    }

    /** The paths of the top-level entries nobody knows, and of the entries of stores named by no project key. */
    List<String> unknownEntries() throws IOException {
        List<String> ret = new ArrayList<>();
        for (String entry : walker.list(baseFolder)) {
            // A top-level entry counts as a store when it is a store or the first segment of one.
            // For example, "config" matches "config/projects".
            boolean isStore = PROJECT_STORES.stream().anyMatch(s -> s.equals(entry) || s.startsWith(entry + "/"));
            if (!isStore && !GLOBAL_ENTRIES.contains(entry)) ret.add(entry);
        }
        for (String store : PROJECT_STORES) {
            for (String name : walker.list(new File(baseFolder, store))) {
                // Invalid names are returned as store-relative paths so that measure can take them
                // as they are.
                if (!ProjectsService.isValidProjectKey(name)) ret.add(store + "/" + name);
            }
        }
        return ret;
    }

    /** The files of the local filesystem, symbolic links not followed. */
    static class FileSystemWalker implements Walker {
        @Override
        public List<String> list(File dir) {
            // File.list returns null when the path is not a directory or cannot be read. Both
            // cases give an empty list. Sorting keeps the order the same from one run to the next.
            String[] names = dir.list();
            if (names == null) return List.of();
            Arrays.sort(names);
            return Arrays.asList(names);
        }

        @Override
        public Footprint measure(File f) throws IOException {
            Footprint ret = new Footprint(f.getName());
            // A missing path gives a zero footprint. NOFOLLOW_LINKS makes a symbolic link count as
            // present even when its target is gone.
            if (!Files.exists(f.toPath(), LinkOption.NOFOLLOW_LINKS)) return ret;
            // Without the FOLLOW_LINKS option, the walk does not enter linked folders.
            Files.walkFileTree(f.toPath(), new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    // Only regular files add size and count, so links and special files are
                    // visited but add nothing.
                    if (attrs.isRegularFile()) {
                        ret.size += attrs.size();
                        ret.nbFiles++;
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException e) {
                    // Gone or unreadable since it was listed: not counted.
                    return FileVisitResult.CONTINUE;
                }
            });
            return ret;
        }
    }
}
