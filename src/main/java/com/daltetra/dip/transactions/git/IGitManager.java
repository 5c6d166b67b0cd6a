package com.daltetra.dip.transactions.git;

import java.io.File;
import java.util.List;

/**
 * The git repositories that record the changes of the config store.
 */
public interface IGitManager {
    /** The folders that are repositories: the config folder's, then any others. */
    List<File> listRepositories();
}
