/*
 * Lists the package presets that a design-node Python code env can be created from, each with an
 * id, a label and a requirements text. forPython first settles the core package set, either the
 * one given or the one a fresh spec picks for the interpreter, and pins older package versions
 * when that set is PANDAS13. getForPython picks one preset by id from the DEFAULT, non-conda list.
 */
package com.daltetra.dip.code;

import java.util.ArrayList;
import java.util.List;

import com.daltetra.dip.code.CodeEnvModel.DesignNewPythonEnvSpec;
import com.daltetra.dip.code.CodeEnvModel.PythonEnvDesc.CorePythonPackagesSet;

/**
 * The package sets that Python code envs can be made from on a design node.
 */
public class DesignNodeCodeEnvPackagePresets {
    public static class CodeEnvPackagePreset {
        private final String id;
        private final String label;
        private final String requirements;

        /**
         * Package-private, so presets are built only in this package.
         */
        CodeEnvPackagePreset(String id, String label, String requirements) {
            this.id = id;
            this.label = label;
            this.requirements = requirements;
        }

        public String getId() {
            return id;
        }

        public String getLabel() {
            return label;
        }

        /** The preset's packages, in requirements.txt form. */
        public String getRequirementsString() {
            return requirements;
        }
    }

    /**
     * The presets for the interpreter. None is offered for conda envs. The core package set is a
     * {@link CorePythonPackagesSet} name, or DEFAULT for the one that fits the interpreter.
     */
    public static List<CodeEnvPackagePreset> forPython(StandardPythonInterpreter interpreter, boolean useConda, String corePackageSet) {
        List<CodeEnvPackagePreset> ret = new ArrayList<>();
        if (useConda) return ret;
        CorePythonPackagesSet set;
        // A null set is treated like DEFAULT, and a throwaway spec works out the set that fits the
        // interpreter.
        if (corePackageSet == null || "DEFAULT".equals(corePackageSet)) {
            DesignNewPythonEnvSpec spec = new DesignNewPythonEnvSpec();
            spec.pythonInterpreter = interpreter;
            spec.initializeCorePackageSetBasedOnInterpreter();
            set = spec.corePackagesSet;
        } else {
            // An unknown set name throws IllegalArgumentException from enum valueOf.
            set = CorePythonPackagesSet.valueOf(corePackageSet);
        }
        // Only PANDAS13 selects the older pins; for example, VISUALIZATION then asks for
        // matplotlib 3.5 instead of 3.8 to 3.9.
        boolean legacy = set == CorePythonPackagesSet.PANDAS13;
        ret.add(new CodeEnvPackagePreset("VISUALIZATION", "Charts and plots",
                legacy ? "matplotlib>=3.5,<3.6\nseaborn>=0.11,<0.12\n" : "matplotlib>=3.8,<3.10\nseaborn>=0.13,<0.14\n"));
        ret.add(new CodeEnvPackagePreset("MACHINE_LEARNING", "Machine learning",
                legacy ? "scikit-learn>=1.0,<1.1\nscipy>=1.7,<1.8\njoblib>=1.1\n" : "scikit-learn>=1.4,<1.6\nscipy>=1.11,<1.15\njoblib>=1.3\n"));
        ret.add(new CodeEnvPackagePreset("TIME_SERIES", "Time series forecasting",
                legacy ? "statsmodels>=0.13,<0.14\n" : "statsmodels>=0.14,<0.15\n"));
        // Depends on declaration order in StandardPythonInterpreter: only interpreters declared at
        // or after PYTHON39 get the PyTorch preset.
        if (interpreter.ordinal() >= StandardPythonInterpreter.PYTHON39.ordinal()) {
            ret.add(new CodeEnvPackagePreset("DEEP_LEARNING_PYTORCH", "Deep learning with PyTorch", "torch>=2.2,<3\n"));
        }
        return ret;
    }

    /** The preset of that id for the interpreter; fails when there is none. */
    public static CodeEnvPackagePreset getForPython(StandardPythonInterpreter interpreter, String presetId) {
        // The id is matched ignoring case, so "machine_learning" finds MACHINE_LEARNING; an id
        // that has no preset for this interpreter, such as the PyTorch one on an interpreter
        // before PYTHON39, throws.
        return forPython(interpreter, false, "DEFAULT").stream().filter(p -> p.getId().equalsIgnoreCase(presetId)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No code env preset " + presetId + " for " + interpreter));
    }
}
