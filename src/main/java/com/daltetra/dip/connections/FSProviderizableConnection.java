package com.daltetra.dip.connections;

/**
 * A connection to a tree of files, which can hold managed folders.
 */
public interface FSProviderizableConnection {
    /** Whether the connection's settings let managed folders be made in it. */
    boolean allowsManagedFolders();
}
