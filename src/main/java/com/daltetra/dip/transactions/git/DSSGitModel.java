/*
 * Plain data holders for one page of a project's git history and for the diff between two states,
 * built from GitModel's log and diff entries.
 */
package com.daltetra.dip.transactions.git;

import java.util.ArrayList;
import java.util.List;

/**
 * The history and diffs of an object stored in git (here, a whole project).
 */
public class DSSGitModel {
    /** Plugins kept in the instance's config repository, or each plugin in a repository of its own. */
    public enum PluginGitMode { GLOBAL, PLUGIN }

    /**
     * One page of history, newest commit first; passing nextCommit back as the start commit gives
     * the following page.
     */
    public static class ObjectLog {
        public List<GitModel.DKULogEntry> logEntries = new ArrayList<>();
        /** The commit to start the next page from; null on the last page. */
        public String nextCommit;
    }

    /** The changes between two states; commitTo is null for the uncommitted changes. */
    public static class ObjectDiff {
        public GitModel.DKULogEntry commitFrom;
        public GitModel.DKULogEntry commitTo;
        /**
         * addedLines and removedLines are sums over every entry of diffEntries, and changedFiles
         * is the number of entries.
         */
        public int addedLines;
        public int removedLines;
        public int changedFiles;
        public List<GitModel.DKUDiffEntry> diffEntries = new ArrayList<>();
    }
}
