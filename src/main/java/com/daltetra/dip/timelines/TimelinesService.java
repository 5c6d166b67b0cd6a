package com.daltetra.dip.timelines;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.revwalk.RevCommit;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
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
        public List<TimelinesInternalDB.TimelineItem> items = new ArrayList<>();
        public int versioningCommits;
        public TreeSet<String> allContributors = new TreeSet<>();
        public LastCommit lastCommit;
    }

    public static class LastCommit {
        public String id;
        public String author;
        public long time;
        public String message;
    }

    /** Records a save of the project's settings; a failure to record is logged, never thrown. */
    public void recordProjectChange(String projectKey, boolean created, TaggableObjectChangedEvent.ProjectEditSubtype subtype, String user) {
        TimelinesInternalDB.TimelineItem item = new TimelinesInternalDB.TimelineItem();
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

    public TimelineWithVersioning getProjectTimeline_NT(String projectKey, int offset, int count) throws Exception {
        TimelineWithVersioning ret = new TimelineWithVersioning();
        ret.items = timelinesInternalDB.getProjectItems(projectKey, offset, count);
        File repo = ApplicationConfigurator.getFile("config", "projects", projectKey);
        if (new File(repo, ".git").exists()) {
            try (Git git = Git.open(repo)) {
                if (git.getRepository().resolve("HEAD") != null) {
                    for (RevCommit c : git.log().call()) {
                        if (ret.lastCommit == null) {
                            ret.lastCommit = new LastCommit();
                            ret.lastCommit.id = c.getName();
                            ret.lastCommit.author = c.getAuthorIdent().getName();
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
        ret.items = timelinesInternalDB.getObjectItems(to.getProjectKey(), to.getTaggableType(), to.getId(), offset, count);
        ret.allContributors.addAll(timelinesInternalDB.getContributorsForObject(to.getTaggableType(), to.getProjectKey(), to.getId()));
        return ret;
    }
}
