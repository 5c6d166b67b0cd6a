/*
 * Registry of the check kinds. A static block builds each Spec as an anonymous subclass with its
 * info and run method, and add files it in SPECS under its element type. The service looks up a
 * spec by the check's element type and calls run with a ProjectConfig read once per run, the
 * check's params and a fresh CheckResult, which run fills with a status, a message and the failed
 * items. onDatasets is the loop shared by the dataset checks.
 */
package com.daltetra.dip.projectstandards;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.StringUtils;

import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.projectstandards.ProjectStandardsRunReport.CheckResult;
import com.daltetra.dip.projectstandards.ProjectStandardsRunReport.Status;
import com.google.gson.JsonObject;

/**
 * The kinds of checks, each run on the project's configuration.
 */
class ProjectStandardsCheckSpecs {
    /** What a check looks at. */
    static class ProjectConfig {
        SerializedProject project;
        /**
         * datasets and recipes must not be null, as the checks iterate them without a null test.
         */
        List<SerializedDataset> datasets;
        List<SerializedRecipe> recipes;
    }

    /**
     * info is built once per spec and handed out by the service as is; run must leave
     * result.status set, because the service compares it after the call.
     */
    abstract static class Spec {
        final ProjectStandardsCheckSpecInfo info = new ProjectStandardsCheckSpecInfo();

        Spec(String elementType, String label, String description) {
            info.elementType = elementType;
            info.label = label;
            info.description = description;
        }

        abstract void run(ProjectConfig config, JsonObject params, CheckResult result);
    }

    /**
     * Keyed by element type in registration order; adding a type again replaces the earlier spec
     * but keeps its place in the order.
     */
    static final Map<String, Spec> SPECS = new LinkedHashMap<>();

    static void add(Spec spec) {
        SPECS.put(spec.info.elementType, spec);
    }

    /** Fails with the datasets that do not meet the rule; not applicable to a project without datasets. */
    static void onDatasets(ProjectConfig config, CheckResult result, Predicate<SerializedDataset> ok, String what) {
        // Tested first, so an empty project reports NOT_APPLICABLE rather than a vacuous SUCCESS.
        if (config.datasets.isEmpty()) {
            result.status = Status.NOT_APPLICABLE;
            result.message = "The project has no dataset";
            return;
        }
        for (SerializedDataset ds : config.datasets) {
            // Appends to failedItems, so result must arrive with no items.
            if (!ok.test(ds)) result.failedItems.add(ds.name);
        }
        result.status = result.failedItems.isEmpty() ? Status.SUCCESS : Status.FAILED;
        // Example: 3 datasets with 1 lacking a description gives FAILED and "1 of 3 datasets do
        // not: every dataset has a description".
        result.message = result.failedItems.isEmpty() ? "Every dataset " + what
                : result.failedItems.size() + " of " + config.datasets.size() + " datasets do not: every dataset " + what;
    }

    static {
        add(new Spec("project-description", "Project has a description", "The project has a short or long description") {
            @Override
            void run(ProjectConfig config, JsonObject params, CheckResult result) {
                // Blank covers null, empty and whitespace-only text; either field being non-blank
                // passes.
                boolean ok = StringUtils.isNotBlank(config.project.shortDesc) || StringUtils.isNotBlank(config.project.description);
                result.status = ok ? Status.SUCCESS : Status.FAILED;
                result.message = ok ? "The project has a description" : "The project has no description";
                // On failure the project key is the only failed item.
                if (!ok) result.failedItems.add(config.project.projectKey);
            }
        });
        add(new Spec("dataset-description", "Datasets have a description", "Every dataset has a short or long description") {
            @Override
            void run(ProjectConfig config, JsonObject params, CheckResult result) {
                onDatasets(config, result, ds -> StringUtils.isNotBlank(ds.shortDesc) || StringUtils.isNotBlank(ds.description), "has a description");
            }
        });
        Spec tags = new Spec("dataset-tags", "Datasets have tags", "Every dataset has at least minTags tags") {
            @Override
            void run(ProjectConfig config, JsonObject params, CheckResult result) {
                // A missing minTags means 1; a value that is not a number throws, and the service
                // records that as ERROR.
                int min = params.has("minTags") ? params.get("minTags").getAsInt() : 1;
                // A null tag list always fails; with min 0, any dataset that has a tag list
                // passes, even an empty one.
                onDatasets(config, result, ds -> ds.tags != null && ds.tags.size() >= min, "has at least " + min + " tag(s)");
            }
        };
        // Documents the parameter in the info only; nothing here enforces it.
        tags.info.params.put("minTags", "The least number of tags of a dataset (default 1)");
        add(tags);
        add(new Spec("flow-no-orphan-dataset", "Flow has no orphan dataset", "Every dataset is an input or an output of a recipe") {
            @Override
            void run(ProjectConfig config, JsonObject params, CheckResult result) {
                // Inputs and outputs of every recipe, with this project's "KEY." prefix removed so
                // they compare to bare dataset names. In project P, the ref P.sales becomes sales
                // while Q.sales stays as it is and matches no local dataset. With no recipes,
                // every dataset fails.
                Set<String> used = new HashSet<>();
                for (SerializedRecipe r : config.recipes) {
                    List<SerializedRecipe.Item> items = new ArrayList<>(r.getFlatInputs());
                    items.addAll(r.getFlatOutputs());
                    for (SerializedRecipe.Item item : items) {
                        used.add(StringUtils.removeStart(item.ref, config.project.projectKey + "."));
                    }
                }
                onDatasets(config, result, ds -> used.contains(ds.name), "is used by a recipe");
            }
        });
        Spec naming = new Spec("recipe-naming", "Recipes are named by a pattern", "Every recipe's name matches the regular expression pattern") {
            @Override
            void run(ProjectConfig config, JsonObject params, CheckResult result) {
                // Defaults to lowercase letters, digits and underscores.
                String regex = params.has("pattern") ? params.get("pattern").getAsString() : "[a-z0-9_]+";
                Pattern pattern;
                // A bad pattern is reported as ERROR before the recipe count is looked at, so it
                // shows even in a project with no recipe.
                try {
                    pattern = Pattern.compile(regex);
                } catch (PatternSyntaxException e) {
                    result.status = Status.ERROR;
                    result.message = "Invalid pattern '" + regex + "': " + e.getDescription();
                    return;
                }
                if (config.recipes.isEmpty()) {
                    result.status = Status.NOT_APPLICABLE;
                    result.message = "The project has no recipe";
                    return;
                }
                for (SerializedRecipe r : config.recipes) {
                    // matches() needs the whole name to fit: with the default pattern, clean_2
                    // passes and Clean-2 fails.
                    if (!pattern.matcher(r.name).matches()) result.failedItems.add(r.name);
                }
                result.status = result.failedItems.isEmpty() ? Status.SUCCESS : Status.FAILED;
                result.message = result.failedItems.isEmpty() ? "Every recipe name matches " + regex
                        : result.failedItems.size() + " recipe name(s) do not match " + regex;
            }
        };
        naming.info.params.put("pattern", "The regular expression recipe names match (default [a-z0-9_]+)");
        add(naming);
    }
}
