/*
 * Builds the absolute search paths for a project's Python and R code, all resolved under the
 * project's library folder, and locates the instance-wide Python library. The project's external
 * libraries are looked up through a GitReferencesService bean. That lookup supplies only extra
 * Python entries; R always gets a single folder.
 */
package com.daltetra.dip.code;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.controllers.admin.AdminEditionController;
import com.daltetra.dip.server.services.GitReferencesService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Where the code of a project finds its libraries: the project's library folders
 * ({@code config/projects/<KEY>/lib/python} and {@code lib/R}), its external libraries put on the
 * Python path, and the instance's global Python library ({@code lib/python} of the data directory).
 */
public class ProjectLibPathHelper {
    public static class ProjectLibsPaths {
        public List<String> pythonPath = new ArrayList<>();
        public List<String> rsrcPath = new ArrayList<>();
    }

    /** The paths, in order, as they are in the project (nothing is copied); reads in the thread's transaction. */
    public static ProjectLibsPaths preparePathsWithoutCopy(AuthCtx authCtx, String projectKey) {
        File lib = AdminEditionController.GlobalCodeZone.LIB.getPath(projectKey).toFile();
        ProjectLibsPaths ret = new ProjectLibsPaths();
        // The project's own python folder is always the first entry. Each external entry after it
        // is resolved relative to the library folder, e.g. an entry "repo/src" becomes
        // "<lib>/repo/src".
        ret.pythonPath.add(new File(lib, "python").getAbsolutePath());
        for (String p : SpringUtils.getBean(GitReferencesService.class).getProjectExternalLibraries(projectKey).pythonPath) {
            ret.pythonPath.add(new File(lib, p).getAbsolutePath());
        }
        // External libraries add Python entries only, so the R list always has exactly this one
        // folder.
        ret.rsrcPath.add(new File(lib, "R").getAbsolutePath());
        return ret;
    }

    public static File getGlobalLibPath() {
        return ApplicationConfigurator.getFile("lib", "python");
    }
}
