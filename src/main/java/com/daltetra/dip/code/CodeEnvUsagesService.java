/*
 * Scans every project inside one read transaction and collects a CodeEnvUsage for each object that
 * explicitly names an env. The sources are the project's per-language default, each recipe's
 * envSelection, and each notebook whose kernel spec name matches an existing env's. All three go
 * through add, which keeps only EXPLICIT_ENV selections and, when a ref is given, only those
 * matching its language and name. Notebook files are read through TransactionContext.retrieve(),
 * so addNotebookUsages must run inside the transaction that listUsages opens.
 */
package com.daltetra.dip.code;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.code.CodeEnvModel.CodeEnvUsage;
import com.daltetra.dip.code.CodeEnvModel.EnvLang;
import com.daltetra.dip.code.CodeEnvModel.UsedCodeEnvRef;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Which config objects name a code env: a project's default env ({@code settings.codeEnvs.python|r}),
 * a code recipe's {@code params.envSelection}, a Jupyter notebook's kernel spec
 * ({@code projects/<KEY>/ipython_notebooks/*.ipynb}).
 */
@Service
public class CodeEnvUsagesService {
    @Autowired private TransactionService transactionService;
    @Autowired private ProjectsService projectsService;
    @Autowired private RecipesDAO recipesDAO;

    /** The usages of the env; of every env when ref is null. */
    public List<CodeEnvUsage> listUsages(UsedCodeEnvRef ref) {
        List<CodeEnvUsage> ret = new ArrayList<>();
        // The transaction stays open for the whole loop, including the notebook reads in
        // addNotebookUsages.
        try (Transaction t = transactionService.beginRead()) {
            for (String projectKey : projectsService.listKeys()) {
                SerializedProject project = projectsService.getOrNullUnsafe(projectKey);
                // A listed key whose project cannot be read is skipped rather than failing the
                // scan.
                if (project == null) continue;
                for (EnvLang lang : EnvLang.values()) {
                    // Settings keys are the lowercased enum names, for example PYTHON reads
                    // codeEnvs.python.
                    JsonElement sel = project.settings.codeEnvs.get(lang.name().toLowerCase());
                    if (sel != null && sel.isJsonObject()) {
                        // Project settings store the mode under "mode" while CodeEnvSelection's
                        // field is envMode, so a copy gets envMode added before parsing. Working
                        // on the copy leaves the project's settings object untouched; for example
                        // {"mode":"EXPLICIT_ENV","envName":"ml"} parses to EXPLICIT_ENV ml.
                        JsonObject selObj = sel.getAsJsonObject().deepCopy();
                        if (selObj.has("mode") && !selObj.has("envMode")) selObj.add("envMode", selObj.get("mode"));
                        add(ret, ref, lang, JSON.parse(selObj, CodeEnvSelection.class), projectKey, "PROJECT", projectKey);
                    }
                }
                for (SerializedRecipe recipe : recipesDAO.listUnsafe(projectKey)) {
                    JsonElement sel = recipe.params.get("envSelection");
                    if (sel != null && sel.isJsonObject()) {
                        // The language comes from the recipe type: r and sparkr are R, and every
                        // other recipe with an envSelection counts as Python.
                        EnvLang lang = "r".equals(recipe.type) || "sparkr".equals(recipe.type) ? EnvLang.R : EnvLang.PYTHON;
                        add(ret, ref, lang, JSON.parse(sel, CodeEnvSelection.class), projectKey, "RECIPE", recipe.name);
                    }
                }
                addNotebookUsages(ret, ref, projectKey);
            }
        }
        return ret;
    }

    private void addNotebookUsages(List<CodeEnvUsage> ret, UsedCodeEnvRef ref, String projectKey) {
        String dir = "projects/" + projectKey + "/ipython_notebooks";
        for (String file : TransactionContext.retrieve().listNames(dir)) {
            if (!file.endsWith(".ipynb")) continue;
            // Each step below checks for null, so a notebook without metadata, kernelspec or a
            // kernel name is skipped.
            JsonObject nb = JSON.parse(TransactionContext.retrieve().readStringUnsafe(dir + "/" + file), JsonObject.class);
            JsonObject meta = nb == null ? null : nb.getAsJsonObject("metadata");
            JsonObject kernel = meta == null ? null : meta.getAsJsonObject("kernelspec");
            if (kernel == null || !kernel.has("name")) continue;
            String kernelName = kernel.get("name").getAsString();
            for (EnvLang lang : EnvLang.values()) {
                // Every existing env of every language is tried; because getKernelSpecName
                // lowercases the env name, two envs differing only in case both match the same
                // notebook and each yields a usage.
                for (String envName : CodeEnvUtilsBase.listEnvNames(lang)) {
                    if (CodeEnvUtilsBase.getKernelSpecName(lang, envName).equals(kernelName)) {
                        // The object id is the file name without its 6-character ".ipynb" suffix,
                        // for example "churn.ipynb" gives "churn".
                        add(ret, ref, lang, CodeEnvSelection.explicitEnv(envName), projectKey, "JUPYTER_NOTEBOOK", file.substring(0, file.length() - 6));
                    }
                }
            }
        }
    }

    private static void add(List<CodeEnvUsage> ret, UsedCodeEnvRef ref, EnvLang lang, CodeEnvSelection selection, String projectKey, String objectType, String objectId) {
        String envName = selection == null ? null : selection.getExplicitEnvNameOrNull();
        // Null or non-explicit selections never count; with a ref, both the language and the name
        // must be equal, the name compared case-sensitively.
        if (envName == null || (ref != null && (ref.envLang != lang || !ref.envName.equals(envName)))) return;
        CodeEnvUsage u = new CodeEnvUsage();
        u.envLang = lang;
        u.envName = envName;
        u.projectKey = projectKey;
        u.objectType = objectType;
        u.objectId = objectId;
        ret.add(u);
    }
}
