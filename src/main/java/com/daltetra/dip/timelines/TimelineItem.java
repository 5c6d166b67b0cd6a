/*
 * One timeline row: epoch-millisecond time, acting login, action, object type and id, details.
 */
package com.daltetra.dip.timelines;

/**
 * One recorded change in a project's timeline: who did what, when, on which object.
 */
public class TimelineItem {
    public long time;
    public String user;
    public String action;
    public String objectType;
    public String objectId;
    public String details;
}
