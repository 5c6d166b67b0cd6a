package com.daltetra.dip.connections;

import java.util.List;

/**
 * A connection to a tree of files, which can hold managed folders.
 */
public interface FSProviderizableConnection {
    /** Whether the connection's settings let managed folders be made in it. */
    boolean allowsManagedFolders();

    /** The types of managed folders the connection hosts, the default one first. */
    List<String> getProviderTypes();
}
