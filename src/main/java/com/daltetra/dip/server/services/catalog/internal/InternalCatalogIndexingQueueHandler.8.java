package com.daltetra.dip.server.services.catalog.internal;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.datacollections.DataCollection;
import com.daltetra.dip.dataflow.ComputableFromRefService;
import com.daltetra.dip.dataflow.exec.computedcolumn.ComputedColumn;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.dataflow.exec.geojoin.GeoJoinRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.grouping.GroupingRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.join.JoinRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.joinlike.JoinInputDescBase;
import com.daltetra.dip.dataflow.exec.pivot.PivotRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.sort.SortRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.split.SplitRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.topn.TopNRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.vstack.VStackRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.window.WindowRecipePayloadParams;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowModelEvaluationStore;
import com.daltetra.dip.recipes.CodeRecipeParams;
import com.daltetra.dip.recipes.shaker.ShakerRecipeParams;
import com.daltetra.dip.searchnotebooks.SearchNotebook;
import com.daltetra.dip.security.BasePermissions;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.IndexableType;
import com.daltetra.dip.server.services.JupyterUtils;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.catalog.AbstractIndexingQueueHandler;
import com.daltetra.dip.server.services.catalog.LuceneDocBuilder;
import com.daltetra.dip.server.services.catalog.LuceneIndexManager;
import com.daltetra.dip.server.services.catalog.LuceneMappingsAnalyzer;
import com.daltetra.dip.shaker.model.GroupScriptStep;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.model.ScriptStep;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.processors.expr.CreateColumnWithGREL;
import com.daltetra.dip.shaker.processors.expr.FilterAndFlagOnCustomFormulaResult;
import com.daltetra.dip.shaker.processors.expr.GrokProcessor;
import com.daltetra.dip.shaker.processors.transform.visualif.VisualIfDesc;
import com.daltetra.dip.shaker.processors.transform.visualif.VisualIfRule;
import com.daltetra.dip.shaker.processors.udf.PythonParameter;
import com.daltetra.dip.sqlnotebooks.SQLNotebook;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class InternalCatalogIndexingQueueHandler extends AbstractIndexingQueueHandler {

    @Autowired
    private ComputableFromRefService computableFromRefService;
    @Autowired
    @Qualifier("internalMappingsAnalyzer")
    private LuceneMappingsAnalyzer internalLuceneMappingsAnalyzer;
    @Autowired
    @Qualifier("internalIndexManager")
    private LuceneIndexManager internalIndexManager;

    /**
     * Read once, when the class is initialised. A change to the dku.catalog.ignoredProjects
     * setting takes effect only after the class is loaded again. An empty setting ignores nothing.
     */
    private static final Set<String> ignoredProjects = new HashSet<>(ApplicationConfigurator.getParams().getCSVParamAsList("dku.catalog.ignoredProjects"));

    private void indexRecipe(SerializedRecipe recipe, SerializedProject project, String payload) {
        // Recipes of ignored projects return before any document is built, so nothing is pushed
        // for them.
        if(ignoredProjects.contains(project.projectKey)) return;
        try {
            LuceneDocBuilder doc = startIndexingTaggableObject(recipe, project);
            List<String> listCodeScripts = new ArrayList<>();
            // For code recipes the payload itself is the script. A blank payload adds nothing, so
            // no empty "code" entry is indexed.
            if(recipe.params instanceof CodeRecipeParams) {
                if(StringUtils.isNotBlank(payload)) listCodeScripts.add(payload);
            } else if(recipe.params instanceof ShakerRecipeParams) {
                // Shaker recipes are recognised by their params class. The visual recipes below
                // are matched by their type string instead. A type not listed here indexes no
                // code, but still gets inputs, outputs and subtype.
                SerializedShakerScript params = JSON.parse(payload, SerializedShakerScript.class);
                listCodeScripts.addAll(getScriptStepsCodeExpressions(params.steps));
            } else if(recipe.type.equals("grouping")) {
                GroupingRecipePayloadParams params = JSON.parse(payload, GroupingRecipePayloadParams.class);
                listCodeScripts.addAll(getFilterExpressions(params.preFilter));
                listCodeScripts.addAll(getFilterExpressions(params.postFilter));
                listCodeScripts.addAll(getComputedColumnsExpressions(params.computedColumns));
                listCodeScripts.addAll(getCustomExpressionsForGroupingRecipe(params.values));
            } else if(recipe.type.equals("topn")) {
                TopNRecipePayloadParams params = JSON.parse(payload, TopNRecipePayloadParams.class);
                listCodeScripts.addAll(getFilterExpressions(params.preFilter));
                listCodeScripts.addAll(getComputedColumnsExpressions(params.computedColumns));
            } else if(recipe.type.equals("pivot")) {
                PivotRecipePayloadParams params = JSON.parse(payload, PivotRecipePayloadParams.class);
                listCodeScripts.addAll(getFilterExpressions(params.preFilter));
                listCodeScripts.addAll(getComputedColumnsExpressions(params.computedColumns));
            } else if(recipe.type.equals("vstack")) {
                VStackRecipePayloadParams params = JSON.parse(payload, VStackRecipePayloadParams.class);
                for (VStackRecipePayloadParams.InputDesc vInput: params.virtualInputs) {
                    listCodeScripts.addAll(getFilterExpressions(vInput.preFilter));
                }
                listCodeScripts.addAll(getFilterExpressions(params.postFilter));
            } else if(recipe.type.equals("window")) {
                WindowRecipePayloadParams params = JSON.parse(payload, WindowRecipePayloadParams.class);
                listCodeScripts.addAll(getFilterExpressions(params.preFilter));
                listCodeScripts.addAll(getFilterExpressions(params.postFilter));
                listCodeScripts.addAll(getComputedColumnsExpressions(params.computedColumns));
                listCodeScripts.addAll(getCustomExpressionsForWindowRecipe(params.values));
            } else if(recipe.type.equals("split")) {
                SplitRecipePayloadParams params = JSON.parse(payload, SplitRecipePayloadParams.class);
                listCodeScripts.addAll(getFilterExpressions(params.preFilter));
                listCodeScripts.addAll(getComputedColumnsExpressions(params.computedColumns));
                for (SplitRecipePayloadParams.FilterSplitDesc filterSplit : params.filterSplits) {
                    listCodeScripts.addAll(getFilterExpressions(filterSplit.filter));
                }
            } else if(recipe.type.equals("sort")) {
                SortRecipePayloadParams params = JSON.parse(payload, SortRecipePayloadParams.class);
                listCodeScripts.addAll(getFilterExpressions(params.preFilter));
                listCodeScripts.addAll(getComputedColumnsExpressions(params.computedColumns));
            } else if(recipe.type.equals("join")) {
                JoinRecipePayloadParams params = JSON.parse(payload, JoinRecipePayloadParams.class);
                for (JoinInputDescBase virtualInput : params.virtualInputs) {
                    listCodeScripts.addAll(getFilterExpressions(virtualInput.preFilter));
                    listCodeScripts.addAll(getComputedColumnsExpressions(virtualInput.computedColumns));
                }
                listCodeScripts.addAll(getFilterExpressions(params.postFilter));
                listCodeScripts.addAll(getComputedColumnsExpressions(params.computedColumns));
            } else if(recipe.type.equals("geojoin")) {
                GeoJoinRecipePayloadParams params = JSON.parse(payload, GeoJoinRecipePayloadParams.class);
                for (JoinInputDescBase virtualInput : params.virtualInputs) {
                    listCodeScripts.addAll(getFilterExpressions(virtualInput.preFilter));
                    listCodeScripts.addAll(getComputedColumnsExpressions(virtualInput.computedColumns));
                }
                listCodeScripts.addAll(getFilterExpressions(params.postFilter));
            }
            // The "code" field is written only when at least one non-blank expression was found.
            if(!listCodeScripts.isEmpty()) doc.addStrings("code", listCodeScripts);
            JsonArray jsonInputs = new JsonArray();
            for (Map.Entry<String, SerializedRecipe.InputRole> role : recipe.getInputsUnsafe().entrySet()) {
                for (SerializedRecipe.RecipeInput recipeInput : role.getValue().items) {
                    JsonObject jsonInputElement = new JsonObject();
                    jsonInputElement.addProperty("role", role.getKey());
                    jsonInputElement.addProperty("name", recipeInput.ref);
                    // A failed type lookup for one input is logged and the input is still listed,
                    // only without "type". One bad ref does not drop the whole recipe from the
                    // index.
                    try {
                        FlowComputable flowComputable = computableFromRefService.get(recipe.getProjectKey(), recipeInput.ref);
                        jsonInputElement.addProperty("type", flowComputable.getType().name());
                    } catch(Exception e) {
                        logger.warnV("Unable to find a recipe input type for computable %s: %s", recipeInput.ref, ExceptionUtils.getMessageWithCauses(e));
                    }
                    jsonInputs.add(jsonInputElement);
                }
            }
            // Always written, as an empty array when the recipe has no inputs, so the field is
            // present on every recipe document.
            doc.addJson("inputs", gson.toJson(jsonInputs));
            JsonArray jsonOutputs = new JsonArray();
            for (Map.Entry<String, SerializedRecipe.OutputRole> role : recipe.getOutputsUnsafe().entrySet()) {
                for (SerializedRecipe.RecipeOutput recipeOutput : role.getValue().items) {
                    // The name defaults to the raw ref. For a model evaluation store it is
                    // replaced by the store's name, and the store's id is added. If the lookup
                    // fails, the ref is kept and both type and id are omitted.
                    String name = recipeOutput.ref;
                    String type = null;
                    String id = null;
                    try {
                        FlowComputable flowComputable = computableFromRefService.get(recipe.getProjectKey(), recipeOutput.ref);
                        type = flowComputable.getType().name();
                        if (flowComputable instanceof FlowModelEvaluationStore flowComputableMES) {
                            name = flowComputableMES.getModelEvaluationStore().name;
                            id = flowComputableMES.getModelEvaluationStore().id;
                        }
                    } catch(Exception e) {
                        logger.warnV("Unable to find a recipe output type for computable %s: %s", recipeOutput.ref, ExceptionUtils.getMessageWithCauses(e));
                    }
                    JsonObject jsonOutputElement = new JsonObject();
                    jsonOutputElement.addProperty("role", role.getKey());
                    jsonOutputElement.addProperty("name", name);
                    if (type != null) jsonOutputElement.addProperty("type", type);
                    if (id != null) jsonOutputElement.addProperty("id", id);
                    jsonOutputs.add(jsonOutputElement);
                }
            }
            // Always written, as an empty array when there are no outputs.
            doc.addJson("outputs", gson.toJson(jsonOutputs));
            addSubtypeData(doc, IndexableType.RECIPE, recipe.getType());
            finishIndexingTaggableObject(recipe, project, doc);

        } catch (Exception e) {
            logger.error("Failed to index recipe " + recipe.getFullId(), e);
        }

    }

    /**
     * Groups are flattened one level only: just the processor steps directly inside a group are
     * visited. Steps of any other kind add nothing.
     */
    private List<String> getScriptStepsCodeExpressions(List<ScriptStep> scriptStepList) {
        List<String> codeExpressions = new ArrayList<>();
        for (ScriptStep step : scriptStepList) {
            if (step instanceof GroupScriptStep groupScriptStep) {
                for (ProcessorScriptStep processorScriptStep : groupScriptStep.steps) {
                    codeExpressions.addAll(getProcessorScriptStepCodeExpressions(processorScriptStep));
                }
            } else if (step instanceof ProcessorScriptStep processorScriptStep) {
                codeExpressions.addAll(getProcessorScriptStepCodeExpressions(processorScriptStep));
            }
        }
        return codeExpressions;
    }

    /**
     * Only the parameter types listed below contribute, with one string each. Visual if rules are
     * the exception: they contribute every action formula in the order if-then, each else-if in
     * turn, then else.
     */
    private List<String> getProcessorScriptStepCodeExpressions(ProcessorScriptStep processorScriptStep) {
        List<String> codeExpressions = new ArrayList<>();
        if (processorScriptStep.params instanceof FilterAndFlagOnCustomFormulaResult.Parameter) {
            String expression = ((FilterAndFlagOnCustomFormulaResult.Parameter) processorScriptStep.params).expression;
            addValueInListIfNotBlank(expression, codeExpressions);
        } else if(processorScriptStep.params instanceof CreateColumnWithGREL.Parameter) {
            String expression = ((CreateColumnWithGREL.Parameter) processorScriptStep.params).expression;
            addValueInListIfNotBlank(expression, codeExpressions);
        } else if(processorScriptStep.params instanceof PythonParameter) {
            String expression = ((PythonParameter) processorScriptStep.params).pythonSourceCode;
            addValueInListIfNotBlank(expression, codeExpressions);
        } else if(processorScriptStep.params instanceof GrokProcessor.Parameter) {
            String expression = ((GrokProcessor.Parameter) processorScriptStep.params).grokPattern;
            addValueInListIfNotBlank(expression, codeExpressions);
        } else if (processorScriptStep.params instanceof VisualIfRule.Parameter) {
            VisualIfDesc visualIfDesc = ((VisualIfRule.Parameter) processorScriptStep.params).visualIfDesc;
            for (VisualIfDesc.Action action : visualIfDesc.ifThen.actions) {
                addValueInListIfNotBlank(action.formula, codeExpressions);
            }
            // Actions of all else-if branches are merged into one list, keeping branch order.
            for (VisualIfDesc.Action action: visualIfDesc.elseIfThens.stream().map(e -> e.actions).flatMap(Collection::stream).toList()) {
                addValueInListIfNotBlank(action.formula, codeExpressions);
            }
            for (VisualIfDesc.Action action : visualIfDesc.elseActions) {
                addValueInListIfNotBlank(action.formula, codeExpressions);
            }
        }
        return codeExpressions;
    }

    /**
     * Returns a fixed-size single-element list when the filter has a non-blank raw expression,
     * otherwise an empty list. Callers only read it through addAll, so neither list is modified.
     */
    List<String> getFilterExpressions(FilterDesc filterDesc) {
        String preFilterExpression = FilterDescUtils.getRawExpression(filterDesc);
        if(org.apache.commons.lang.StringUtils.isNotBlank(preFilterExpression)) {
            return Arrays.asList(preFilterExpression);
        }
        return new ArrayList<>();
    }

    /**
     * A null list of values yields an empty list.
     */
    private List<String> getCustomExpressionsForGroupingRecipe(List<GroupingRecipePayloadParams.GroupingValue> groupingValues) {
        List<String> listCustomExpressions = new ArrayList<>();
        if(groupingValues != null) {
            for (GroupingRecipePayloadParams.GroupingValue colValue: groupingValues) {
                addValueInListIfNotBlank(colValue.customExpr, listCustomExpressions);
            }
        }
        return listCustomExpressions;
    }

    /**
     * A null list of values yields an empty list.
     */
    private List<String> getCustomExpressionsForWindowRecipe(List<WindowRecipePayloadParams.WindowValue> groupingValues) {
        List<String> listCustomExpressions = new ArrayList<>();
        if(groupingValues != null) {
            for (WindowRecipePayloadParams.WindowValue colValue: groupingValues) {
                addValueInListIfNotBlank(colValue.customExpr, listCustomExpressions);
            }
        }
        return listCustomExpressions;
    }

    /**
     * A null list of computed columns yields an empty list.
     */
    private List<String> getComputedColumnsExpressions(List<ComputedColumn> computedColumns) {
        List<String> listComputedColExpr = new ArrayList<>();
        if(computedColumns != null) {
            for (ComputedColumn computedCol: computedColumns) {
                addValueInListIfNotBlank(computedCol.expr, listComputedColExpr);

            }
        }
        return listComputedColExpr;
    }

    /**
     * Null, empty and whitespace-only values are all skipped.
     */
    private static void addValueInListIfNotBlank(String newValue, List<String> list) {
        if(StringUtils.isNotBlank(newValue)) list.add(newValue);
    }

    private void indexJupyterNotebook(JupyterUtils.JupyterNotebookListEntry notebook, SerializedProject project) {
        try{
            LuceneDocBuilder doc = startIndexingTaggableObject(notebook, project);
            doc.addString("language", notebook.language);
            doc.addString("dataset", notebook.analyzedDataset);
            doc.addString("recipe", notebook.associatedRecipe);
            addSubtypeData(doc, IndexableType.NOTEBOOK, ITaggingService.TaggableType.JUPYTER_NOTEBOOK.toString());
            // The two known languages are lower-cased for the "type" field. Any other language
            // string is appended unchanged.
            if("Python".equals(notebook.language)){
                doc.appendString("type", "python");
            } else if("R".equals(notebook.language)){
                doc.appendString("type", "r");
            } else {
                doc.appendString("type", notebook.language);
            }
            finishIndexingTaggableObject(notebook, project, doc);
        } catch (Exception e) {
            logger.error("Failed to index Jupyter notebook " + notebook.getFullId(), e);
        }
    }

    /**
     * Data collections are not tied to a project. The document is built directly under the key
     * derived from the object ref and pushed to the internal index, not through the taggable
     * object start and finish steps.
     */
    private void indexDataCollection(DataCollection dataCollection, TaggableObjectsService.TaggableObjectRef tor) {
        try {
            String objectKey = InternalDataCatalogHelper.objectKey(tor);
            LuceneDocBuilder doc = LuceneDocBuilder.from(IndexableType.DATA_COLLECTION.index(), internalLuceneMappingsAnalyzer, objectKey);

            doc.addString("name", dataCollection.displayName);
            doc.addString("description", dataCollection.description);
            doc.addStrings("tag", dataCollection.tags);
            doc.addString("id", dataCollection.id);
            doc.addStrings("authorized_members", getDataCollectionAuthorizedMembers(dataCollection));

            pushToIndex(doc, this.internalIndexManager);
        } catch (Exception e) {
            logger.error("Failed to index Data Collection " + dataCollection.getId(), e);
        }
    }

    /**
     * Each member is prefixed with its kind. Group "data-team" becomes "g:data-team" and user
     * "bob" becomes "u:bob". An item carrying both a group and a user adds both entries, and the
     * set collapses repeats across items.
     */
    private Set<String> getDataCollectionAuthorizedMembers(DataCollection dataCollection) {
        Set<String> authorizedMembers = new HashSet<>();
        for (BasePermissions.PermissionItem permissionItem: dataCollection.permissions) {
            if (permissionItem.group != null) authorizedMembers.add("g:" + permissionItem.group);
            if (permissionItem.user != null) authorizedMembers.add("u:" + permissionItem.user);
        }
        return authorizedMembers;
    }

    private void indexSQLNotebook(SQLNotebook notebook, SerializedProject project) {
        try{
            LuceneDocBuilder doc = startIndexingTaggableObject(notebook, project);
            // SQL notebooks carry a fixed language; there is no notebook field to read it from.
            doc.addString("language", "SQL");
            addSubtypeData(doc, IndexableType.NOTEBOOK, ITaggingService.TaggableType.SQL_NOTEBOOK.toString());
            finishIndexingTaggableObject(notebook, project, doc);
        } catch (Exception e) {
            logger.error("Failed to index SQL notebook " + notebook.getFullId(), e);
        }
    }

    private void indexSearchNotebook(SearchNotebook notebook, SerializedProject project) {
        try{
            LuceneDocBuilder doc = startIndexingTaggableObject(notebook, project);
            // Search notebooks are indexed with the query-string language constant.
            doc.addString("language", "ES_QUERY_STRING");
            addSubtypeData(doc, IndexableType.NOTEBOOK, ITaggingService.TaggableType.SEARCH_NOTEBOOK.toString());
            finishIndexingTaggableObject(notebook, project, doc);
        } catch (Exception e) {
            logger.error("Failed to index Search notebook " + notebook.getFullId(), e);
        }
    }

    private void indexSavedModel(SavedModel sm, SerializedProject project) {
        // Anything other than a Gen AI model or an agent is indexed as a regular saved model.
        switch (sm.getIndexableType()) {
            case GEN_AI_MODEL:
                indexGenAiModel(sm, project);
                break;
            case AGENT:
                indexAgent(sm, project);
                break;
            default:
                indexModel(sm, project);
        }
    }

    /**
     * The order matters: the doc is started first, then the subtype, expositions, quick-share data
     * and model specifics are added, and finish comes last.
     */
    private void indexModel(SavedModel sm, SerializedProject project) {
        try {
            LuceneDocBuilder doc = startIndexingTaggableObject(sm, project);
            addSubtypeData(doc, IndexableType.SAVED_MODEL, sm.getType().toString());
            indexElementExpositions(sm, project, doc);
            indexQuickShareableElement(sm, doc);
            indexSMSpecifics(sm, doc);
            finishIndexingTaggableObject(sm, project, doc);
        } catch (Exception e) {
            logger.error("Failed to index saved model " + sm.getFullId(), e);
        }
    }

    /**
     * Gen AI models record their handling type as "type_raw" instead of going through
     * addSubtypeData. String.valueOf turns a null handling type into "null". Saved model specifics
     * are not indexed here.
     */
    private void indexGenAiModel(SavedModel sm, SerializedProject project) {
        try {
            LuceneDocBuilder doc = startIndexingTaggableObject(sm, project);
            doc.addString("type_raw", String.valueOf(sm.savedModelType.savedModelHandlingType));
            indexElementExpositions(sm, project, doc);
            indexQuickShareableElement(sm, doc);
            finishIndexingTaggableObject(sm, project, doc);
        } catch (Exception e) {
            logger.error("Failed to index Gen AI model " + sm.getFullId(), e);
        }
    }

}
