/*
 * Translates the backend's Java classes into Python modules written to
 * src/main/python/daltetra/generated_sources under the install directory. J2PY_MODE chooses
 * whether classes come from IDE build output folders or from built jars. Each location is paired
 * with its Java source root before translate() runs, and any other mode value stops with an error
 * before anything is translated.
 */
package com.daltetra.dip.utils.j3ts;

import java.io.File;

public class DSSJ2PyMain extends AbstractJavaTranslateMain {
    public static void main(String[] args) throws Exception {
        File installDir = initAndGetInstallDir();

        File outDir = new File(installDir, "src/main/python/daltetra/generated_sources");

        PyTranslator translator = new PyTranslator(installDir, outDir, false);

        // Both branches map the same five source roots; they differ only in where the compiled
        // classes are read from.
        if ("INTELLIJ".equals(System.getenv("J2PY_MODE"))) {
            translator.addRootMapping("out/production/backend-main-java-r/", "src/main/java", null);
            translator.addRootMapping("out/production/dku-core/", "dku-core/src/main/java", null);
            translator.addRootMapping("out/production/dss-core/", "dss-core/src/main/java", null);
            translator.addRootMapping("out/production/app-platform/", "app-platform/src/main/java", null);
            translator.addRootMapping("out/production/scoring/", "scoring/src/main/java", null);
        } else if ("JARS".equals(System.getenv("J2PY_MODE"))) {
            translator.addRootMapping("dist/daltetra-dip.jar", "src/main/java", null);
            translator.addRootMapping("dist/daltetra-core.jar", "dku-core/src/main/java", null);
            translator.addRootMapping("dist/daltetra-dss-core.jar", "dss-core/src/main/java", null);
            translator.addRootMapping("dist/daltetra-app-platform.jar", "app-platform/src/main/java", null);
            translator.addRootMapping("dist/daltetra-scoring.jar", "scoring/src/main/java", null);
        } else {
            throw new RuntimeException("Please set env J2PY_MODE to INTELLIJ or JARS");
        }

        translator.translate();
    }
}
