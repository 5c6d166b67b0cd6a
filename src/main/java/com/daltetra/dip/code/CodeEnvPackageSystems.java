/*
 * Builds the requirements text that pip installs ahead of an env's own requested packages. The
 * text holds the core data-science set the desc chooses and, when asked for, the Jupyter kernel
 * package; installPythonPackages and buildImage append the user's requirements after it.
 */
package com.daltetra.dip.code;

import com.daltetra.dip.code.CodeEnvModel.PythonEnvDesc;
import com.daltetra.dip.code.CodeEnvModel.PythonEnvDesc.CorePythonPackagesSet;

/**
 * The package systems that fill code envs, and the packages that an env needs whatever it asks for.
 */
public enum CodeEnvPackageSystems {
    PIP;

    /** The core packages of each set, in requirements.txt form. */
    static String getCorePackages(CorePythonPackagesSet set) {
        // A null set falls back to PANDAS22, and every set other than PANDAS13 also takes the
        // default branch, so a new enum value without its own case gets the 2.2 pins.
        switch (set == null ? CorePythonPackagesSet.PANDAS22 : set) {
        case PANDAS13:
            return "pandas>=1.3,<1.4\nnumpy>=1.21,<1.22\npython-dateutil>=2.8.2\npytz>=2020.5\nrequests>=2.25,<3\n";
        default:
            return "pandas>=2.2,<2.3\nnumpy>=1.26,<2\npython-dateutil>=2.8.2\npytz>=2023.3\nrequests>=2.31,<3\n";
        }
    }

    /** What a Jupyter kernel needs in the env. */
    static final String JUPYTER_PACKAGES = "ipykernel>=6,<7\n";

    /** The mandatory packages of the env, one requirement a line; empty when it asks for none. */
    public String getMandatoryPackageList(PythonEnvDesc desc) {
        StringBuilder sb = new StringBuilder();
        // Each block already ends in a newline, so callers can append the user's requirements
        // directly after the result.
        if (desc.installCorePackages) sb.append(getCorePackages(desc.corePackagesSet));
        if (desc.installJupyterSupport) sb.append(JUPYTER_PACKAGES);
        return sb.toString();
    }
}
