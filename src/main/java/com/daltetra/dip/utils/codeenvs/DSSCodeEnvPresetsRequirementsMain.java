/*
 * Generates a pip requirements file for every design-node preset, for each standard Python
 * interpreter and each core package set, under the install directory's generated-presets folder.
 * initAndGetInstallDir runs before any preset lookup: it reads DKUINSTALLDIR, points the
 * application configuration at a fresh temporary base folder holding an empty dip.properties, and
 * makes sure the output root exists. main then loops over interpreters, presets and core package
 * sets. Each file it writes is the mandatory pip package list for that set followed by the
 * preset's own requirements.
 */
package com.daltetra.dip.utils.codeenvs;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvPackageSystems;
import com.daltetra.dip.code.DesignNodeCodeEnvPackagePresets;
import com.daltetra.dip.code.StandardPythonInterpreter;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

/**
 * This main generates the requirements.txt files of the presets available on DSS
 *
 */
public class DSSCodeEnvPresetsRequirementsMain {
    public static void main(String[] args) throws Exception {
        File installDir =  initAndGetInstallDir();
        boolean useConda  = false;
        String corePackageSet =  "DEFAULT";

        CodeEnvModel.PythonEnvDesc envDesc  = new CodeEnvModel.PythonEnvDesc();
        envDesc.installCorePackages = true;
        // One envDesc is reused throughout: the inner loop overwrites corePackagesSet before the
        // mandatory package list is computed for it.
        envDesc.conda = false;

        for (StandardPythonInterpreter interpreter: StandardPythonInterpreter.values()) {
            List<DesignNodeCodeEnvPackagePresets.CodeEnvPackagePreset> presets = DesignNodeCodeEnvPackagePresets.forPython(
                    interpreter,
                    useConda,
                    corePackageSet
            );
            // The lambda passed to forEach cannot throw checked exceptions, so an IOException is
            // rethrown as RuntimeException and aborts the whole run.
            presets.forEach(preset -> {
                try {
                    for (CodeEnvModel.PythonEnvDesc.CorePythonPackagesSet set: CodeEnvModel.PythonEnvDesc.CorePythonPackagesSet.values()) {
                        envDesc.corePackagesSet = set;
                        String requirementsTxtFileName = "requirements_" + set.toString() + ".txt";
                        // The path follows generated-presets/<interpreter>/<preset id
                        // lowercased>/requirements_<set>.txt, so a preset id MyPreset lands in a
                        // folder named mypreset.
                        String requirementsPath = installDir + "/resources/code-envs/python/generated-presets/" +
                                interpreter + "/" + preset.getId().toLowerCase() + "/" + requirementsTxtFileName;
                        // Creates any missing parent folders for the interpreter and preset
                        // levels.
                        DKUFileUtils.mkdirsParent(new File(requirementsPath));
                        String mandatoryPackagesString = CodeEnvPackageSystems.PIP.getMandatoryPackageList(envDesc);
                        String requirementsString = mandatoryPackagesString + preset.getRequirementsString();

                        Files.write(Paths.get(requirementsPath), requirementsString.getBytes());
                    }
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });
        }
    }

    public static File initAndGetInstallDir() throws IOException {
        String installDirStr = System.getenv("DKUINSTALLDIR");
        if (installDirStr == null) {
            throw new RuntimeException("DKUINSTALLDIR is not set");
        }
        // The temporary folder, not the install directory, becomes the application base folder.
        Path dir = Files.createTempDirectory("generate_code_env_presets");
        File installDir = new File(installDirStr).getCanonicalFile();

        File propsFile = new File(dir.toFile(), "config/dip.properties");
        DKUFileUtils.mkdirsParent(propsFile);
        FileUtils.write(propsFile, "");
        DKUApp.setSecurityFlags(false, false, false);
        ApplicationConfigurator.setBaseFolder(dir.toString(), installDir.getAbsolutePath());
        ApplicationConfigurator.setProcessType(MainLoggingConfigurator.ProcessType.BACKEND);
        ApplicationConfigurator.touchProperties();

        // createDirectory makes only this last level and fails if resources/code-envs/python is
        // missing.
        if (!Files.exists(Paths.get(installDirStr + "/resources/code-envs/python/generated-presets"))) {
            Files.createDirectory(Paths.get(installDirStr + "/resources/code-envs/python/generated-presets"));
        }
        return installDir;
    }
}
