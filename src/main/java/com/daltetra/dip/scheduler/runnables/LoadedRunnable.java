/*
 * Holds one discovered macro: the id it is run by, the plugin that owns it, its folder and its
 * parsed descriptor, whose class may be any subclass T of RunnableDesc.
 */
package com.daltetra.dip.scheduler.runnables;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.coremodel.DkuComponentMetadata;
import com.daltetra.dip.scheduler.runnables.DSSRunnableResult.ResultType;
import com.daltetra.dip.security.Privileges;

/**
 * A macro of an installed plugin: its folder ({@code python-runnables/<id>/} with {@code runnable.json}
 * and {@code runnable.py}) and its descriptor.
 */
public class LoadedRunnable<T extends LoadedRunnable.RunnableDesc> {
    /** The descriptor, {@code runnable.json}. */
    public static class RunnableDesc {
        public DkuComponentMetadata meta = new DkuComponentMetadata();
        public String longDescription;
        /**
         * NONE unless runnable.json names a type; a NONE macro's run yields no result.
         */
        public ResultType resultType = ResultType.NONE;
        public String extension;
        /**
         * Used for FILE results; when it is null, the type is guessed from the file's extension.
         */
        public String mimeType;
        public String resultLabel;
        public List<ParamDesc> params = new ArrayList<>();
        /**
         * Merged over params at run time, replacing any param with the same name.
         */
        public List<ParamDesc> adminParams = new ArrayList<>();
        /** Who may run it: admins only, or holders of these rights on the project. */
        public boolean requiresGlobalAdmin;
        public List<Privileges.ProjectLevelPrivilegeType> permissions = new ArrayList<>();
    }

    public String runnableType;
    public String ownerPluginId;
    public File folder;
    public T desc;
}
