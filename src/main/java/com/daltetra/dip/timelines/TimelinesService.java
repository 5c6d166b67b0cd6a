/*
 * Records project edits into the timeline database and builds timeline views from it, adding facts
 * read from a project's git repository under config/projects. Writes and the lenient reads catch
 * failures and log them, so a timeline problem never reaches their callers. Paged timeline reads
 * and the bulk per-object summaries let exceptions through. The bulk methods scan each project's
 * object rows once, oldest first, and fold them in memory. refOf drops rows whose stored type is
 * not a TaggableType name.
 */
package com.daltetra.dip.timelines;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.revwalk.RevCommit;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.HeadWithVersioningInfo;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.utils.DKULogger;

/**
 * Timelines of projects: the items recorded in {@link TimelinesInternalDB}, with the versioning
 * facts of the project's git repository.
 */
@Service
public class TimelinesService {
    private static final DKULogger logger = DKULogger.getLogger("dku.timelines");

    @Autowired private TimelinesInternalDB timelinesInternalDB;

    /** A project's timeline: its latest items, and who changed its configuration, from its git history. */
    public static class TimelineWithVersioning {
        public List<TimelineItem> items = new ArrayList<>();
        public int versioningCommits;
        /**
         * Kept sorted and without duplicates. A project timeline fills it with git author names,
         * and an object timeline fills it with timeline logins.
         */
        public TreeSet<String> allContributors = new TreeSet<>();
        /**
         * Null when the project has no repository or no commit.
         */
        public LastCommit lastCommit;
    }

    public static class LastCommit {
        public String id;
        public String author;
        /**
         * Milliseconds since the epoch, converted from git's seconds.
         */
        public long time;
        public String message;
    }

    /** Records a save of the project's settings; a failure to record is logged, never thrown. */
    public void recordProjectChange(String projectKey, boolean created, TaggableObjectChangedEvent.ProjectEditSubtype subtype, String user) {
        TimelineItem item = new TimelineItem();
        item.time = System.currentTimeMillis();
        item.user = user;
        item.action = created ? "PROJECT_CREATE" : "PROJECT_EDIT";
        item.objectType = "PROJECT";
        item.objectId = projectKey;
        item.details = subtype == null ? null : subtype.name();
        try {
            timelinesInternalDB.addItem(projectKey, item);
        } catch (Exception e) {
            logger.warn("Cannot record timeline item of project " + projectKey, e);
        }
    }

    /**
     * Items are paged from the database, while the git figures cover the whole history; offset and
     * count apply only to items.
     */
    public TimelineWithVersioning getProjectTimeline_NT(String projectKey, int offset, int count) throws Exception {
        TimelineWithVersioning ret = new TimelineWithVersioning();
        ret.items = timelinesInternalDB.getProjectItems(projectKey, offset, count);
        File repo = ApplicationConfigurator.getFile("config", "projects", projectKey);
        // Without a .git folder, the versioning fields stay at zero, null and empty.
        if (new File(repo, ".git").exists()) {
            try (Git git = Git.open(repo)) {
                // A repository with no commit has no HEAD, and the log walk would fail on it, so
                // this check skips the walk.
                if (git.getRepository().resolve("HEAD") != null) {
                    for (RevCommit c : git.log().call()) {
                        // log walks back from HEAD, newest first, so the first commit seen becomes
                        // lastCommit. Every commit adds one to the count and its author name to
                        // the set.
                        if (ret.lastCommit == null) {
                            ret.lastCommit = new LastCommit();
                            ret.lastCommit.id = c.getName();
                            ret.lastCommit.author = c.getAuthorIdent().getName();
                            // getCommitTime is in seconds; multiplying by 1000L in long arithmetic
                            // avoids int overflow, so 1700000000 becomes 1700000000000 ms.
                            ret.lastCommit.time = c.getCommitTime() * 1000L;
                            ret.lastCommit.message = c.getShortMessage();
                        }
                        ret.versioningCommits++;
                        ret.allContributors.add(c.getAuthorIdent().getName());
                    }
                }
            }
        }
        return ret;
    }

    public void deleteProjectItems(String projectKey) throws Exception {
        timelinesInternalDB.deleteProjectItems(projectKey);
    }

    /** The object's items, newest first, and who acted on it. */
    public TimelineWithVersioning getObjectTimeline_NT(TaggableObjectsService.TaggableObject to, int offset, int count) throws Exception {
        TimelineWithVersioning ret = new TimelineWithVersioning();
        // Paged items and the unpaged contributor list come from separate queries, so the
        // contributors also include users of items outside the page.
        ret.items = timelinesInternalDB.getObjectItems(to.getProjectKey(), to.getTaggableType(), to.getId(), offset, count);
        // Adding into the TreeSet replaces the first-action order with alphabetical order.
        ret.allContributors.addAll(timelinesInternalDB.getContributorsForObject(to.getTaggableType(), to.getProjectKey(), to.getId()));
        return ret;
    }

    /** Who acted in the project, in the order of their first action; empty if the timeline cannot be read. */
    public List<String> getContributors(String projectKey) {
        try {
            return timelinesInternalDB.getContributorsForProject(projectKey);
        } catch (SQLException e) {
            logger.warn("Cannot read the contributors of project " + projectKey, e);
            return new ArrayList<>();
        }
    }

    /** The first item about the object; null if there is none or the timeline cannot be read. */
    public TimelineItem getFirstForObject(ITaggingService.TaggableType type, String projectKey, String id) {
        try {
            return timelinesInternalDB.getFirstObjectItem(projectKey, type, id);
        } catch (SQLException e) {
            logger.warn("Cannot read the timeline of " + type + " " + projectKey + "." + id, e);
            return null;
        }
    }

    /** The latest item about the object; null if there is none or the timeline cannot be read. */
    public TimelineItem getLatestForObject(ITaggingService.TaggableType type, String projectKey, String id) {
        try {
            // Reuses the newest-first paged query with offset 0 and limit 1 to get only the latest
            // item.
            List<TimelineItem> items = timelinesInternalDB.getObjectItems(projectKey, type, id, 0, 1);
            return items.isEmpty() ? null : items.get(0);
        } catch (SQLException e) {
            logger.warn("Cannot read the timeline of " + type + " " + projectKey + "." + id, e);
            return null;
        }
    }

    /** Creation and last change of the object, from its first and latest items; null if it has none. */
    public HeadWithVersioningInfo getCreationAndUpdateInfo(TaggableObjectsService.TaggableObjectRef ref) {
        TimelineItem first = getFirstForObject(ref.type, ref.projectKey, ref.id);
        // An object with no items gives null before the second query runs.
        if (first == null) return null;
        HeadWithVersioningInfo head = new HeadWithVersioningInfo();
        head.createdOn = first.time;
        head.createdBy.login = first.user;
        TimelineItem latest = getLatestForObject(ref.type, ref.projectKey, ref.id);
        // Covers the second read failing, which getLatestForObject reports as null. The object
        // then counts as both created and last changed by its first item.
        if (latest == null) latest = first;
        head.lastModifiedOn = latest.time;
        head.lastModifiedBy.login = latest.user;
        return head;
    }

    public Collection<String> getContributorsForObject(TaggableObjectsService.TaggableObjectRef ref) throws IOException {
        return timelinesInternalDB.getContributorsForObject(ref.type, ref.projectKey, ref.id);
    }

    /** Creation and last change of every object of the projects that has items, by object. */
    public Map<TaggableObjectsService.TaggableObjectRef, HeadWithVersioningInfo> getCreationAndUpdateInfoForAllObjects(List<String> projectKeys) throws SQLException {
        Map<TaggableObjectsService.TaggableObjectRef, HeadWithVersioningInfo> ret = new HashMap<>();
        for (String projectKey : projectKeys) {
            // Items arrive oldest first, so the first one seen for an object sets creation and
            // each later one overwrites the last change. Items at 5 by ann and at 9 by bob give
            // created 5 by ann and modified 9 by bob.
            for (TimelineItem item : timelinesInternalDB.getObjectItemsOldestFirst(projectKey)) {
                TaggableObjectsService.TaggableObjectRef ref = refOf(projectKey, item);
                if (ref == null) continue;
                HeadWithVersioningInfo head = ret.get(ref);
                if (head == null) {
                    head = new HeadWithVersioningInfo();
                    head.createdOn = item.time;
                    head.createdBy.login = item.user;
                    ret.put(ref, head);
                }
                head.lastModifiedOn = item.time;
                head.lastModifiedBy.login = item.user;
            }
        }
        return ret;
    }

    /** Who acted on every object of the projects that has items, in the order of their first action, by object. */
    public Map<TaggableObjectsService.TaggableObjectRef, Collection<String>> getContributorsForAllObjects(List<String> projectKeys) throws SQLException {
        Map<TaggableObjectsService.TaggableObjectRef, Collection<String>> ret = new HashMap<>();
        for (String projectKey : projectKeys) {
            for (TimelineItem item : timelinesInternalDB.getObjectItemsOldestFirst(projectKey)) {
                TaggableObjectsService.TaggableObjectRef ref = refOf(projectKey, item);
                // Rows with no user are skipped, and the LinkedHashSet keeps each login once, in
                // order of first action.
                if (ref == null || item.user == null) continue;
                ret.computeIfAbsent(ref, r -> new LinkedHashSet<>()).add(item.user);
            }
        }
        return ret;
    }

    /** The object the item is about; null for a type that is not a taggable one. */
    private static TaggableObjectsService.TaggableObjectRef refOf(String projectKey, TimelineItem item) {
        try {
            // valueOf throws IllegalArgumentException for an unknown name, which becomes null so
            // the caller skips that row; the query feeding this already excludes null types.
            return new TaggableObjectsService.TaggableObjectRef(projectKey, ITaggingService.TaggableType.valueOf(item.objectType), item.objectId);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
