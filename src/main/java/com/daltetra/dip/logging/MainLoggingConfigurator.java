/*
 * Holds only the enum of the four process kinds.
 */
package com.daltetra.dip.logging;

/**
 * The kinds of process the program's mains start, which their logging setup tells apart.
 */
public class MainLoggingConfigurator {
    public enum ProcessType { BACKEND, JEK, FEK, CLI }
}
