/*
 * Stores discussions as JSON rows in the internal DB, indexed by project, workspace, object type,
 * object id and last reply time. The writing methods are synchronized on the service, so the
 * read-modify-save steps of setDiscussion and reply never interleave within this instance. Each
 * write then publishes an event for the object. Reads parse rows back into Discussion objects, and
 * enrich fills in display names afterwards. A null workspace key is stored as an empty string, and
 * getAllDiscussions turns it back into null.
 */
package com.daltetra.dip.discussions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.DiscussionsInternalDB;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.notifications.backend.DiscussionClosedEvent;
import com.daltetra.dip.server.notifications.backend.DiscussionReplyEvent;
import com.daltetra.dip.server.notifications.backend.DiscussionUpdateEvent;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.wikis.Article;
import com.daltetra.dip.wikis.WikisService;

/**
 * The discussions held on objects, kept in {@link DiscussionsInternalDB}. Reads and writes need no
 * transaction; {@link #enrich} reads the config store and runs in one. No permission check.
 */
@Service
public class DiscussionsService {
    static DKULogger logger = DKULogger.getLogger("dku.discussions");

    @Autowired private DiscussionsInternalDB discussionsInternalDB;
    @Autowired private UsersDAO usersDAO;
    @Autowired private ProjectsService projectsService;
    @Autowired private WikisService wikisService;
    @Autowired private PubSubService pubSub;

    private static String ws(String workspaceKey) {
        // The DB takes an empty string for 'no workspace', so null and "" address the same rows.
        return workspaceKey == null ? "" : workspaceKey;
    }

    /** The object's discussions, last replied first. */
    public List<Discussion> getForObject(String projectKey, String workspaceKey, ITaggingService.TaggableType type, String objectId) throws Exception {
        List<Discussion> ret = new ArrayList<>();
        // Object types are passed by enum name, the same form save writes.
        for (String json : discussionsInternalDB.getForObject(projectKey, ws(workspaceKey), type.name(), objectId)) {
            ret.add(JSON.parse(json, Discussion.class));
        }
        return ret;
    }

    public Discussion getDiscussion(String projectKey, String workspaceKey, String discussionId) throws Exception {
        String json = discussionsInternalDB.get(projectKey, ws(workspaceKey), discussionId);
        // A missing row becomes a NotFoundException that names the project and the discussion id.
        if (json == null) throw new NotFoundException("Discussion does not exist: " + projectKey + "." + discussionId);
        return JSON.parse(json, Discussion.class);
    }

    /** Fills the display names of the object, the users and the reply authors. */
    public void enrich(Discussion discussion) {
        // Starts from the raw object id. Only projects and articles get a friendlier name, and
        // only when they are found.
        discussion.objectDisplayName = discussion.objectId;
        if (discussion.objectType == ITaggingService.TaggableType.PROJECT) {
            SerializedProject project = projectsService.getOrNullUnsafe(discussion.objectId);
            if (project != null && project.name != null) discussion.objectDisplayName = project.name;
        } else if (discussion.objectType == ITaggingService.TaggableType.ARTICLE) {
            Article article = wikisService.getArticleOrNullUnsafe(discussion.projectKey, discussion.objectId);
            if (article != null) discussion.objectDisplayName = article.getDisplayName();
        }
        for (Discussion.User u : discussion.users.values()) {
            // Logins with no user record, or with no display name, keep the login as their display
            // name.
            u.displayName = displayName(u.login);
        }
        for (Discussion.DiscussionReply r : discussion.getReplies()) {
            r.authorDisplayName = displayName(r.author);
        }
    }

    private String displayName(String login) {
        UsersDAO.User user = usersDAO.getOrNull(login);
        return user != null && user.displayName != null ? user.displayName : login;
    }

    public synchronized Discussion create(ITaggingService.TaggableType type, String projectKey, String workspaceKey, String objectId,
            String topic, String reply, AuthCtx authCtx) throws Exception {
        Discussion d = new Discussion();
        // Ids are 10 random alphanumeric characters.
        d.id = RandomStringUtils.randomAlphanumeric(10);
        d.projectKey = projectKey;
        d.workspaceKey = workspaceKey;
        d.objectType = type;
        d.objectId = objectId;
        d.topic = topic;
        // The opening message is stored as the first reply, so the creator becomes the first user
        // and lastReplyTime is set before save needs it.
        addReply(d, reply, authCtx);
        save(d);
        // Published after the save, so listeners reading the DB see the new discussion.
        pubSub.publish(new DiscussionReplyEvent(projectKey, type, objectId, workspaceKey));
        logger.info("User " + authCtx.getIdentifier() + " started discussion " + d.id + " on " + type + " " + projectKey + "." + objectId);
        return d;
    }

    /**
     * Saves the topic and the closing state of the discussion; replies and users stay as stored.
     * Closing without a time closes it now.
     */
    public synchronized void setDiscussion(Discussion edited, AuthCtx authCtx) throws Exception {
        // Edits the stored copy, so any replies or users sent in edited are ignored.
        Discussion d = getDiscussion(edited.projectKey, edited.workspaceKey, edited.id);
        // A blank topic keeps the stored topic.
        if (StringUtils.isNotBlank(edited.topic)) d.topic = edited.topic;
        // A null closedBy counts as empty, meaning open; note that the edited object passed in is
        // changed too.
        edited.closedBy = StringUtils.defaultString(edited.closedBy);
        // Closing with closedOn zero or negative stamps the current time, e.g. closedBy "alice"
        // with closedOn 0 gets now. Reopening keeps whatever closedOn was sent.
        if (!edited.closedBy.isEmpty() && edited.closedOn <= 0) edited.closedOn = System.currentTimeMillis();
        d.closedBy = edited.closedBy;
        d.closedOn = edited.closedOn;
        save(d);
        // An open result fires an update event; a closed result fires a closed event.
        pubSub.publish(d.closedBy.isEmpty() ? new DiscussionUpdateEvent(d.projectKey, d.objectType, d.objectId, d.workspaceKey)
                : new DiscussionClosedEvent(d.projectKey, d.objectType, d.objectId, d.workspaceKey));
    }

    /** Adds a reply by the caller or, given a replyId, changes the text of that reply of the caller's. */
    public synchronized void reply(ITaggingService.TaggableType type, String projectKey, String workspaceKey, String objectId,
            String discussionId, String replyId, String text, AuthCtx authCtx) throws Exception {
        // Only a null text is rejected; an empty text is accepted.
        if (text == null) throw ErrorContext.iae("reply is missing");
        Discussion d = getDiscussion(projectKey, workspaceKey, discussionId);
        // The stored discussion must be on the object the caller named; otherwise the call fails
        // before any change is made.
        if (d.objectType != type || !d.objectId.equals(objectId)) {
            throw ErrorContext.iaef("Discussion %s is not on %s %s", discussionId, type, objectId);
        }
        if (replyId == null) {
            addReply(d, text, authCtx);
        } else {
            // Searches for the reply id only within this discussion.
            Discussion.DiscussionReply r = d.getReplies().stream().filter(x -> replyId.equals(x.id)).findFirst()
                    .orElseThrow(() -> new NotFoundException("Reply does not exist: " + replyId));
            // Authors are compared by identifier, the same value addReply stores as author.
            if (!authCtx.getIdentifier().equals(r.author)) throw ErrorContext.iae("Cannot edit the reply of another user");
            r.text = text;
            // An edit leaves the reply time and the discussion's lastReplyTime unchanged, so it
            // does not move the discussion up.
            r.editedOn = System.currentTimeMillis();
        }
        save(d);
        pubSub.publish(new DiscussionReplyEvent(projectKey, type, objectId, workspaceKey));
    }

    private static void addReply(Discussion d, String text, AuthCtx authCtx) {
        Discussion.DiscussionReply r = new Discussion.DiscussionReply();
        r.id = RandomStringUtils.randomAlphanumeric(10);
        r.author = authCtx.getIdentifier();
        r.time = System.currentTimeMillis();
        r.text = text;
        d.getReplies().add(r);
        // A login's first reply creates its user entry; later replies only update that entry's
        // lastReplyTime. Display names are filled later by enrich.
        Discussion.User u = d.users.computeIfAbsent(r.author, login -> new Discussion.User());
        u.login = r.author;
        u.lastReplyTime = r.time;
        d.lastReplyTime = r.time;
    }

    private void save(Discussion d) throws Exception {
        // Passes the key columns and lastReplyTime alongside the JSON of the whole discussion,
        // replies and users included.
        discussionsInternalDB.save(d.id, d.projectKey, ws(d.workspaceKey), d.objectType.name(), d.objectId, d.lastReplyTime, JSON.json(d));
    }

    /** The discussions of the object, seen from the ref's workspace (or its project), last replied first. */
    public List<Discussion> getForObject(TaggableObjectsService.TaggableObjectRef ref) throws Exception {
        // A null project key becomes "" before the lookup.
        return getForObject(StringUtils.defaultString(ref.projectKey), ref.workspaceKey, ref.type, ref.id);
    }

    /** Every discussion, by the object it is on (with its workspace key, null for a project's own view); last replied first. */
    public Map<TaggableObjectsService.TaggableObjectRef, List<Discussion>> getAllDiscussions() throws Exception {
        Map<TaggableObjectsService.TaggableObjectRef, List<Discussion>> ret = new HashMap<>();
        for (String json : discussionsInternalDB.getAll()) {
            Discussion d = JSON.parse(json, Discussion.class);
            // An empty stored workspace becomes null in the ref, so all of a project's own
            // discussions on one object are grouped under a single key.
            TaggableObjectsService.TaggableObjectRef ref = new TaggableObjectsService.TaggableObjectRef(d.projectKey, d.objectType, d.objectId,
                    StringUtils.trimToNull(d.workspaceKey));
            ret.computeIfAbsent(ref, r -> new ArrayList<>()).add(d);
        }
        return ret;
    }
}
