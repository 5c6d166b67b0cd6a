/*
 * Generic over the snippet, so each saved-model kind, file-based clustering or inline LLM
 * versions, supplies its own summary while sharing the id and active flag.
 */
package com.daltetra.dip.analysis.ml;

/**
 * One version of a saved model: its id, whether it is the active one, and the short form of its model.
 */
public class SMVersionHeader<T extends SMVersionHeader.VersionSnippet> {
    /** When the model of a version was trained. */
    public static class TrainInfo {
        public long startTime;
        public long endTime;
    }

    public interface VersionSnippet {
        TrainInfo getTrainInfo();
    }

    public String versionId;
    public boolean active;
    public T snippet;
}
