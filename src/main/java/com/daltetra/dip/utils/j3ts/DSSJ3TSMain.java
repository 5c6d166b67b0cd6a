/*
 * Translates Java classes into TypeScript sources under server/src/frontend/src/generated-sources
 * in the install directory. Types already produced for dku-frontend-core are registered as a
 * foreign mapping under that name. J3TS_MODE then selects IDE build folders or built jars as the
 * class locations, each mapped to its source root. translate() runs only after all mappings are
 * added, and an unset or unknown mode throws before any translation.
 */
package com.daltetra.dip.utils.j3ts;

import java.io.File;

public class DSSJ3TSMain extends DkuFrontendCoreJ3TSMain {
    public static void main(String[] args) throws Exception {
        File installDir = initAndGetInstallDir();

        File outDir = new File(installDir, "server/src/frontend/src/generated-sources");

        TSTranslator translator = new TSTranslator(installDir, outDir, false);

        // The foreign mapping is added in both modes, before the mode check.
        translator.addForeignMapping(new File(installDir, "dku-frontend-core/projects/dku-frontend-core/src/generated-sources/j2ts"), "dku-frontend-core");

        if ("INTELLIJ".equals(System.getenv("J3TS_MODE"))) {
            // In this branch and the JARS branch, the second and third arguments name the same
            // source root path for every mapping.
            translator.addRootMapping("out/production/app-platform", "app-platform/src/main/java", "app-platform/src/main/java");
            translator.addRootMapping("out/production/dku-core", "dku-core/src/main/java", "dku-core/src/main/java");
            translator.addRootMapping("out/production/prepare-core", "prepare-core/src/main/java", "prepare-core/src/main/java");
            translator.addRootMapping("out/production/backend-main", "src/main/java", "src/main/java");
            // Both backend-main and backend-main-java-r map to src/main/java. The JARS branch has
            // only daltetra-dip.jar for that root.
            translator.addRootMapping("out/production/backend-main-java-r", "src/main/java", "src/main/java");
            translator.addRootMapping("out/production/dss-core", "dss-core/src/main/java", "dss-core/src/main/java");
            translator.addRootMapping("out/production/backend-server", "server/src/main/java", "server/src/main/java");
            translator.addRootMapping("out/production/scoring", "scoring/src/main/java", "scoring/src/main/java");
        } else if ("JARS".equals(System.getenv("J3TS_MODE"))) {
            // Seven jars here against eight build folders above, covering the same seven source
            // roots.
            translator.addRootMapping("dist/daltetra-app-platform.jar", "app-platform/src/main/java", "app-platform/src/main/java");
            translator.addRootMapping("dist/daltetra-core.jar", "dku-core/src/main/java", "dku-core/src/main/java");
            translator.addRootMapping("dist/daltetra-prepare-core.jar", "prepare-core/src/main/java", "prepare-core/src/main/java");
            translator.addRootMapping("dist/daltetra-dip.jar", "src/main/java", "src/main/java");
            translator.addRootMapping("dist/daltetra-dss-core.jar", "dss-core/src/main/java", "dss-core/src/main/java");
            translator.addRootMapping("dist/daltetra-server.jar", "server/src/main/java", "server/src/main/java");
            translator.addRootMapping("dist/daltetra-scoring.jar", "scoring/src/main/java", "scoring/src/main/java");
        } else {
            throw new RuntimeException("Please set env J3TS_MODE to INTELLIJ or JARS");
        }

        translator.translate();
    }
}
