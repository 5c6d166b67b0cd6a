/*
 * Fills a static map once, when the class loads, with each runner's StepMeta keyed by its type,
 * and answers lookups by type name.
 */
package com.daltetra.dip.scheduler.steps;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The step types that run here, by the {@code type} of their steps.
 */
public class StepRegistry {
    /**
     * LinkedHashMap keeps the types in registration order; if two metas had one type, the later
     * put would replace the earlier.
     */
    private static final Map<String, StepMeta> METAS = new LinkedHashMap<>();

    static {
        for (StepMeta m : new StepMeta[] {BuildFlowItemsStepRunner.META, ExecuteSQLStepRunner.META, SetProjectVariablesStepRunner.META,
                RunScenarioStepRunner.META, SendMessageStepRunner.META, PytestStepRunner.META, PrepareBundleStepRunner.META, PrepareLambdaPackageStepRunner.META,
                UpdateDeployerDeploymentStepRunner.API_DEPLOYER_META, UpdateDeployerDeploymentStepRunner.PROJECT_DEPLOYER_META}) {
            METAS.put(m.getType(), m);
        }
    }

    /** The step type; fails naming the type when none runs here. */
    public static StepMeta getMandatory(String type) {
        // A null type counts as unknown instead of being looked up, and gets the same message as
        // any unknown type.
        StepMeta m = type == null ? null : METAS.get(type);
        if (m == null) throw new IllegalArgumentException("Step type '" + type + "' cannot run here: no runner for it");
        return m;
    }
}
