package com.daltetra.dip.coremodel;

/**
 * Who last changed an object, when, and how many times it was changed.
 */
public class VersionTag {
    public String lastModifiedBy;
    public long lastModifiedOn;
    public long versionNumber;

    public VersionTag(String lastModifiedBy, long lastModifiedOn, long versionNumber) {
        this.lastModifiedBy = lastModifiedBy;
        this.lastModifiedOn = lastModifiedOn;
        this.versionNumber = versionNumber;
    }

    public VersionTag(String lastModifiedBy) {
        this(lastModifiedBy, System.currentTimeMillis(), 1);
    }

    public String getLastAuthor() {
        return lastModifiedBy;
    }

    public long getLastModifiedOn() {
        return lastModifiedOn;
    }

    /** The tag of the next change of the object, by that user, now. */
    public VersionTag next(String user) {
        return new VersionTag(user, System.currentTimeMillis(), versionNumber + 1);
    }
}
