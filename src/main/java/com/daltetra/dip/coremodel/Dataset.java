package com.daltetra.dip.coremodel;

/**
 * A dataset as the running program uses it: its stored settings, and where it sits.
 */
public class Dataset extends SerializedDataset {
    /** {@code PROJECTKEY.name}, how other projects' objects refer to the dataset. */
    public String getFullName() {
        return projectKey + "." + name;
    }
}
