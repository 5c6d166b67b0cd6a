/*
 * Records who saved an object last, when (milliseconds since the epoch, from
 * System.currentTimeMillis) and how many saves it has had. Each following tag is derived from the
 * previous one through next or increment, so the version number only ever grows by one per save
 * and a first save starts at 1.
 */
package com.daltetra.dip.coremodel;

/**
 * Who changed an object last, when, and how many times it was saved.
 */
public class VersionTag {
    public static class LastModifiedBy {
        public String login;
    }

    public long versionNumber;
    public LastModifiedBy lastModifiedBy = new LastModifiedBy();
    public long lastModifiedOn;

    public VersionTag(String login, long lastModifiedOn, long versionNumber) {
        this.lastModifiedBy.login = login;
        this.lastModifiedOn = lastModifiedOn;
        this.versionNumber = versionNumber;
    }

    public VersionTag(String login) {
        this(login, System.currentTimeMillis(), 1);
    }

    public String getLastAuthor() {
        // lastModifiedBy is a public field that can be set to null, so the author is then null
        // rather than a NullPointerException.
        return lastModifiedBy == null ? null : lastModifiedBy.login;
    }

    public long getLastModifiedOn() {
        return lastModifiedOn;
    }

    /** The tag of the next change of the object, by that user, now. */
    public VersionTag next(String user) {
        // Example: a tag at version 3 by user1 gives, for user2, a new tag at version 4 by user2
        // stamped now; this tag itself is left unchanged.
        return new VersionTag(user, System.currentTimeMillis(), versionNumber + 1);
    }

    /** The tag of a change of an object whose previous tag is given (a first tag if there is none). */
    public static VersionTag increment(VersionTag previous, String user) {
        return previous == null ? new VersionTag(user) : previous.next(user);
    }
}
