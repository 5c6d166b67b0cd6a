/*
 * A single mutable progress level whose copy keeps its counters and start time, which snapshots
 * rely on.
 */
package com.daltetra.dip.futures;

/**
 * One level of a task's progress: a name, and how far it is out of a total in a unit.
 */
public class FutureProgressState {
    public enum StateUnit { NONE, SIZE, RECORDS, FILES }

    public String name;
    public double cur;
    public double target;
    public StateUnit unit;
    public long startTime;

    FutureProgressState(String name, double target, StateUnit unit) {
        this.name = name;
        this.target = target;
        this.unit = unit;
        // The start time is the moment of the push, in epoch milliseconds.
        this.startTime = System.currentTimeMillis();
    }

    FutureProgressState copy() {
        FutureProgressState c = new FutureProgressState(name, target, unit);
        c.cur = cur;
        // The constructor stamps a new time, so the original start is copied back over it.
        c.startTime = startTime;
        return c;
    }
}
