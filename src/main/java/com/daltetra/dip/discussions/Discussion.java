/*
 * Serialized form of a discussion, stored as JSON by the discussions service. users is keyed by
 * login and keeps the order of each user's first reply. The replies list is reached only through
 * its getter and through the reset.
 */
package com.daltetra.dip.discussions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.daltetra.dip.server.services.ITaggingService;

/**
 * A discussion held on an object of a project (or of a workspace): a topic, its replies, and the
 * users who took part. An open discussion has closedOn 0 and an empty closedBy.
 */
public class Discussion {
    public String id;
    public String projectKey;
    public String workspaceKey;
    public ITaggingService.TaggableType objectType;
    public String objectId;
    public String objectDisplayName;
    public String topic;
    public long closedOn;
    public String closedBy = "";
    public long lastReplyTime;
    /**
     * Keyed by login; the LinkedHashMap keeps users in the order of their first reply.
     */
    public Map<String, User> users = new LinkedHashMap<>();
    /**
     * Private, so it is read only through getReplies, which returns the live list, or swapped for
     * an empty one by resetRepliesUnsafe.
     */
    private List<DiscussionReply> replies = new ArrayList<>();

    public static class User {
        public String login;
        public String displayName;
        /**
         * This user's latest reply time in epoch milliseconds; the discussion-level lastReplyTime
         * covers all users.
         */
        public long lastReplyTime;
    }

    public static class DiscussionReply {
        public String id;
        public String author;
        public String authorDisplayName;
        public long time;
        public long editedOn;
        public String text;
    }

    public List<DiscussionReply> getReplies() {
        return replies;
    }

    /** Leaves out the replies, as in a list of discussions; such a copy must not be saved. */
    public void resetRepliesUnsafe() {
        replies = new ArrayList<>();
    }
}
