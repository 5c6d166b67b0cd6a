/*
 * Plain data objects that carry the state of a git repository to callers: branches, remotes,
 * tracking counts, working tree status, log entries, tags and per-file diffs. Only GitTag holds
 * logic, its identity and the read-only name test. Lists and sets that are initialised start
 * empty, so fillers can add to them at once. The working tree sets stay null until a status is
 * filled in.
 */
package com.daltetra.dip.transactions.git;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * What the git layer tells about a repository: branches, remotes, status, history, tags and diffs.
 */
public class GitModel {
    public static class GitRemote {
        public String name;
        public String url;

        public GitRemote() {
        }

        public GitRemote(String name, String url) {
            this.name = name;
            this.url = url;
        }
    }

    /** Short branch names; remote ones as "remote/branch". */
    public static class GitBranches {
        public List<String> local = new ArrayList<>();
        public List<String> remote = new ArrayList<>();
    }

    /** How many commits the branch has that its upstream has not (ahead), and the other way round (behind). */
    public static class GitTrackingCount {
        /**
         * Example: a branch with 2 commits of its own and 3 new upstream commits since their
         * common ancestor gets ahead 2 and behind 3.
         */
        public int ahead;
        public int behind;

        public GitTrackingCount(int ahead, int behind) {
            this.ahead = ahead;
            this.behind = behind;
        }
    }

    public static class GitFullStatus {
        public String currentBranch;
        public List<GitRemote> remotes = new ArrayList<>();
        /** Against the upstream branch of the current branch; null without upstream. */
        public GitTrackingCount trackingCount;
        /** The project this one was duplicated from with a branch; null otherwise. */
        public String originProjectKey;
        /** Against the branch of the origin project the copy was made from; null without origin. */
        public GitTrackingCount trackingCountWithOriginProject;
    }

    public static class GitWorkingTreeStatus {
        /**
         * As filled from JGit's status, clean also requires no untracked files, while
         * hasUncommittedChanges ignores them. A tree with only new files is therefore not clean,
         * yet has no uncommitted changes.
         */
        public boolean clean;
        public boolean hasUncommittedChanges;
        public Set<String> added;
        public Set<String> changed;
        public Set<String> removed;
        public Set<String> missing;
        public Set<String> modified;
        public Set<String> conflicting;
        public Set<String> untracked;
        public Set<String> untrackedFolders;
    }

    public static class DKULogEntry {
        public String commitId;
        public String author;
        /** Milliseconds since the epoch. */
        public long timestamp;
        public String message;
        /**
         * Insertion order is kept, and GitTag equality by name and commit keeps the same tag from
         * appearing twice.
         */
        public Set<GitTag> tags = new LinkedHashSet<>();
    }

    public static class GitTagAnnotations {
        public String message;
        public long timestamp;
        public String authorName;
    }

    public static class GitTag {
        public String commitId;
        /** The full ref name, refs/tags/... */
        public String name;
        /**
         * The ref name without refs/tags/, e.g. refs/tags/v1 gives v1.
         */
        public String shortName;
        /** Null for a lightweight tag. */
        public GitTagAnnotations annotations;

        /** Tags whose names start with "dss-" are made by the program and are not changed through the API. */
        public static boolean isReadOnly(String name) {
            // A null name is never read-only.
            return name != null && name.startsWith("dss-");
        }

        @Override
        public boolean equals(Object o) {
            // Only the full name and the target commit decide equality; shortName and annotations
            // are ignored.
            return o instanceof GitTag t && Objects.equals(name, t.name) && Objects.equals(commitId, t.commitId);
        }

        @Override
        public int hashCode() {
            // Hashes the same two fields that equals compares, so equal tags land in the same
            // bucket of the tag sets.
            return Objects.hash(name, commitId);
        }
    }

    /**
     * The names match JGit's change types one for one, because diff entries are converted with
     * valueOf on the name.
     */
    public enum DKUChangeType { ADD, MODIFY, DELETE, RENAME, COPY }

    public static class FileChange {
        /**
         * Removed counts the old-side length of each edit and added counts the new side, so a
         * replaced line counts once in each.
         */
        public int addedLines;
        public int removedLines;
        /** The patch lines of the file. */
        public List<String> c = new ArrayList<>();
    }

    public static class DKUDiffEntry {
        public DKUChangeType changeType;
        public String oldPath;
        public String newPath;
        public FileChange fileChange;
    }

    /** The changes a commit made to its first parent (to nothing for a root commit). */
    public static class SingleCommitObjectDiff {
        /**
         * The child commit of the comparison; the counts below sum over diffEntries as in
         * ObjectDiff.
         */
        public DKULogEntry commit;
        public int addedLines;
        public int removedLines;
        public int changedFiles;
        public List<DKUDiffEntry> diffEntries = new ArrayList<>();
    }

    /** A folder of a remote git repository mirrored in a project's library. */
    public static class GitReference {
        public String remote;
        public String remotePath;
        /** The branch, tag or commit to take. */
        public String checkout;
        public String remoteLogin;
        public String remotePassword;
    }
}
