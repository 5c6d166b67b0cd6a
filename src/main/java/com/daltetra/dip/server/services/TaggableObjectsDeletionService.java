package com.daltetra.dip.server.services;

/**
 * Deleting objects of projects.
 */
public class TaggableObjectsDeletionService {
    /** What else goes with a deleted object: its stored data, its metastore table. */
    public static class DeletionOptions {
        public boolean dropData;
        public boolean dropMetastoreTable;
    }
}
