/*
 * Builds a temporary install directory holding a jar of three compiled classes, points
 * DKUINSTALLDIR at it, runs the TypeScript and Python generator mains, and inspects what they
 * write under that directory. The TypeScript test first seeds a foreign definition of ParamDesc
 * and checks that the output imports it instead of redeclaring it. The Python test also imports
 * the generated package with python3 to prove it loads.
 */
package com.daltetra.dip.utils.j3ts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.scheduler.runnables.DSSRunnableResult;

/** The surefire run sets J3TS_MODE and J2PY_MODE to JARS; the install dir is a folder with one jar of a few classes. */
class TranslateMainsTest {
    /**
     * Shared by both tests, which write their inputs and outputs under it; it is not deleted
     * afterwards.
     */
    static File install;

    @BeforeAll
    static void installDir() throws Exception {
        install = Files.createTempDirectory("j3ts").toFile();
        new File(install, "dist").mkdirs();
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(install, "dist/daltetra-dip.jar")))) {
            // The nested enum is listed on its own because it compiles to a separate class file;
            // getName gives DSSRunnableResult$ResultType, so its entry becomes
            // com/daltetra/dip/scheduler/runnables/DSSRunnableResult$ResultType.class.
            for (Class<?> c : new Class<?>[] {DSSRunnableResult.class, DSSRunnableResult.ResultType.class, ParamDesc.class}) {
                String path = c.getName().replace('.', '/') + ".class";
                jar.putNextEntry(new JarEntry(path));
                // Copies each class file's bytes exactly as found on the test classpath.
                try (InputStream in = c.getClassLoader().getResourceAsStream(path)) {
                    in.transferTo(jar);
                }
            }
        }
        // Set only after the jar is closed, so the mains find a complete file.
        System.setProperty("DKUINSTALLDIR", install.getPath());
    }

    @AfterAll
    static void clear() {
        // Cleared so the property does not leak into other test classes running in the same JVM.
        System.clearProperty("DKUINSTALLDIR");
    }

    @Test
    void typeScriptMainWritesTheTypesAndImportsForeignOnes() throws Exception {
        File foreign = new File(install, "dku-frontend-core/projects/dku-frontend-core/src/generated-sources/j2ts");
        foreign.mkdirs();
        // A minimal foreign declaration of ParamDesc that the generator should import rather than
        // emit again.
        Files.writeString(new File(foreign, "params.ts").toPath(), "export interface ParamDesc {\n    name: string;\n}\n");
        DSSJ3TSMain.main(new String[0]);
        String ts = Files.readString(new File(install, "server/src/frontend/src/generated-sources/j2ts.ts").toPath());
        // The nested enum's name flattens outer and inner names into DSSRunnableResultResultType.
        assertTrue(ts.contains("export interface DSSRunnableResult {") && ts.contains("export enum DSSRunnableResultResultType {"), ts);
        assertTrue(ts.contains("import { ParamDesc } from \"dku-frontend-core\""), ts);
        assertFalse(ts.contains("interface ParamDesc"), ts);
    }

    @Test
    void pythonMainWritesAModuleThatImports() throws Exception {
        DSSJ2PyMain.main(new String[0]);
        File out = new File(install, "src/main/python/daltetra/generated_sources");
        String py = Files.readString(new File(out, "j2py.py").toPath());
        assertTrue(py.contains("class DSSRunnableResultResultType(str, Enum):") && py.contains("    mandatory: bool = False"), py);
        // Runs from the parent of generated_sources so it imports as a package; stderr is merged
        // so an import failure shows up in the assertion message.
        Process p = new ProcessBuilder("python3", "-c", "import generated_sources as g; print(g.ParamDesc(name='x').name, g.DSSRunnableResultResultType.HTML.value)")
                .directory(out.getParentFile()).redirectErrorStream(true).start();
        // Expects the ParamDesc name field followed by the enum constant's value, separated by
        // print's space.
        assertEquals("x HTML", new String(p.getInputStream().readAllBytes()).trim());
    }
}
