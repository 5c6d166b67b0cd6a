package com.daltetra.dip.output;

/**
 * Writing into a dataset.
 */
public class Output {
    /** OVERWRITE replaces the data of the dataset; APPEND adds to it. */
    public enum WriteMode { OVERWRITE, APPEND }
}
