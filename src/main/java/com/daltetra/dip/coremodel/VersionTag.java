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

    public String getLastAuthor() {
        return lastModifiedBy == null ? null : lastModifiedBy.login;
    }

    public long getLastModifiedOn() {
        return lastModifiedOn;
    }
}
