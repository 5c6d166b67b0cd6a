/*
 * Runs a schema propagation either in the background or inline. propagate first collects, inside a
 * read transaction, every recipe reachable from the sources through recipe outputs. It then
 * repeatedly checks each recipe whose upstream recipes in that set are finished, and updates the
 * recipe's outputs in a write transaction when the computed schemas differ. Recipes with fatal
 * check messages are set aside as stopped. When asked, one build job is started for every output
 * whose schema was updated, and the gathered messages are returned summarized.
 */
package com.daltetra.dip.dataflow.graphtools;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.coremodel.JobDef;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.FlowGraph;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.dataflow.graph.FlowComputable.FCType;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.graph.GraphNode;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.recipes.RecipeSaveService.RecipeSchemaUpdatedWarnings;
import com.daltetra.dip.server.recipes.RecipeSchemaService;
import com.daltetra.dip.server.recipes.RecipeSchemaService.ComputableSchemaChange;
import com.daltetra.dip.server.recipes.RecipeSchemaService.RecipeSchemaCheckResult;
import com.daltetra.dip.server.services.FlowExecutionService2;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

/**
 * Propagates schema changes down the flow from source datasets, with no user in the loop: each recipe
 * downstream, once the recipes before it are done, is checked and its outputs' schemas updated to what
 * it writes. Excluded recipes stop the walk; recipes to mark OK are passed over as they are.
 */
public class AutoSchemaPropagation {
    static DKULogger logger = DKULogger.getLogger("dku.flow.schemapropagation");

    @Autowired private FlowGraphService flowGraphService;
    @Autowired private TransactionService transactionService;
    @Autowired private RecipeSchemaService recipeSchemaService;
    @Autowired private FutureService futureService;
    @Autowired private FlowExecutionService2 flowExecutionService;
    @Autowired private DatasetsDAO datasetsDAO;

    private final AuthCtx authCtx;
    private final String projectKey;
    private final List<AnyLoc> sources;
    private final JsonObject recipeUpdateOptions;
    /**
     * Names of recipes that are never added to the walk, so nothing reached only through them gets
     * checked.
     */
    private final Set<String> excludedRecipes;
    private final Map<String, String> defaultPartitionValuesByDimension;
    /**
     * The partition to build for each output, keyed by the output's reference as written from
     * projectKey. Outputs missing here fall back to the dimension defaults.
     */
    private final Map<String, String> partitionsByComputable;
    /**
     * Names of recipes that count as done without being checked.
     */
    private final Set<String> markAsOkRecipes;

    public AutoSchemaPropagation(AuthCtx authCtx, String projectKey, List<AnyLoc> sources, JsonObject recipeUpdateOptions,
                                 Set<String> excludedRecipes, Map<String, String> defaultPartitionValuesByDimension,
                                 Map<String, String> partitionsByComputable, Set<String> markAsOkRecipes) {
        this.authCtx = authCtx;
        this.projectKey = projectKey;
        this.sources = sources;
        this.recipeUpdateOptions = recipeUpdateOptions;
        this.excludedRecipes = excludedRecipes;
        this.defaultPartitionValuesByDimension = defaultPartitionValuesByDimension;
        this.partitionsByComputable = partitionsByComputable;
        this.markAsOkRecipes = markAsOkRecipes;
        // The instance is made with new, so the @Autowired fields stay null until this call fills
        // them.
        SpringUtils.getInstance().autowire(this);
    }

    public FutureResponse<InfoMessages> propagateAsync(boolean autoRebuild) throws InterruptedException {
        // Runs propagate on a future thread under the caller's auth context. The payload names the
        // project and the sources.
        return futureService.runFuture(new SimpleFutureThread<InfoMessages>(authCtx) {
            @Override
            protected InfoMessages compute() throws Exception {
                return propagate(autoRebuild);
            }

            @Override
            public FuturePayload getPayload() {
                return FuturePayload.newSimple("propagateSchema", "Propagate schemas in " + projectKey + " from " + sources);
            }
        }, 0, new TypeToken<FutureResponse<InfoMessages>>() {});
    }

    InfoMessages propagate(boolean autoRebuild) throws Exception {
        InfoMessages messages = new InfoMessages();
        List<FlowRecipe> todo = new ArrayList<>();
        Set<String> done = new HashSet<>();
        Set<String> stopped = new HashSet<>();
        // The graph is read only inside this read transaction. Recipe checks and updates run after
        // it closes, and each opens its own transaction.
        try (Transaction t = transactionService.beginRead()) {
            FlowGraph graph = flowGraphService.getProjectGraphUnsafe(projectKey);
            for (AnyLoc source : sources) {
                GraphNode n = graph.getComputable(source.getFullName());
                // Sources are looked up by full name, and a single missing source aborts the run
                // before any recipe is checked.
                if (n == null) throw new IllegalArgumentException("Not in the flow of " + projectKey + ": " + source.getFullName());
                // Only successors that are FlowRecipe nodes enter the walk, so other runnables,
                // and anything past them, are left out.
                n.getSuccessors().forEach(r -> addRecipe(todo, r, excludedRecipes));
            }
            for (int i = 0; i < todo.size(); i++) {
                todo.get(i).getSuccessors().forEach(c -> c.getSuccessors().forEach(r -> addRecipe(todo, r, excludedRecipes)));
            }
        }
        List<AnyLoc> toRebuild = new ArrayList<>();
        boolean progress = true;
        while (progress) {
            progress = false;
            for (FlowRecipe r : todo) {
                String name = r.getName();
                // A recipe is taken only once, and only when every recipe of the walk that feeds
                // it is done or stopped.
                if (done.contains(name) || stopped.contains(name) || !upstreamDone(r, todo, done, stopped)) continue;
                progress = true;
                // Added to done before the check, so that if nothing fails, later recipes in the
                // same pass already see it as finished.
                done.add(name);
                // Recipes marked OK count as done with no check, so recipes that read their
                // outputs still get their turn.
                if (markAsOkRecipes.contains(name)) {
                    messages.addMessage(info("Recipe marked as OK", name));
                    continue;
                }
                RecipeSchemaCheckResult result = recipeSchemaService.checkRecipe(authCtx, projectKey, name, false, recipeUpdateOptions);
                // Fatal messages are always kept, and the others only when the recipe's output
                // schemas could not be computed.
                result.messages.messages.stream().filter(m -> m.isFatal || !result.computed).forEach(messages::addMessage);
                // A fatal result moves the recipe from done to stopped. upstreamDone counts
                // stopped as finished, so recipes after it are still checked.
                if (result.messages.anyFatal()) {
                    done.remove(name);
                    stopped.add(name);
                } else if (result.anyDifferent()) {
                    update(result, messages);
                    // Outputs are listed for rebuild only when an update was applied, so a recipe
                    // whose schemas already match adds nothing.
                    result.computables.forEach(c -> toRebuild.add(AnyLoc.resolveSmart(projectKey, c.computableId)));
                }
            }
        }
        // Stopped names come from a HashSet, so their order in this message is not fixed.
        if (!stopped.isEmpty()) messages.addMessage(info("Recipes that could not be checked", String.join(", ", stopped)));
        // A rebuild needs both the flag and at least one updated output.
        if (autoRebuild && !toRebuild.isEmpty()) rebuild(toRebuild, messages);
        return messages.summarize();
    }

    /** Adds the recipe to the walk, unless it is excluded: the walk does not go past it. */
    private static void addRecipe(List<FlowRecipe> todo, GraphNode n, Set<String> excludedRecipes) {
        if (n instanceof FlowRecipe r && !todo.contains(r) && !excludedRecipes.contains(r.getName())) todo.add(r);
    }

    /** Whether every recipe of the walk that builds one of the recipe's inputs is done or stopped. */
    private static boolean upstreamDone(FlowRecipe r, List<FlowRecipe> todo, Set<String> done, Set<String> stopped) {
        // Looks at the producers of each input and ignores producers outside the walk, so a recipe
        // fed only from outside is ready at once. A recipe's id is its name, which is the key that
        // done and stopped hold.
        return r.getPredecessors().stream().flatMap(in -> in.getPredecessors().stream())
                .filter(todo::contains).allMatch(p -> done.contains(p.getId()) || stopped.contains(p.getId()));
    }

    private void update(RecipeSchemaCheckResult result, InfoMessages messages) throws Exception {
        List<Callable<RecipeSchemaUpdatedWarnings>> after = new ArrayList<>();
        // All output changes are requested inside one write transaction and committed once under
        // the recipe's name. The returned callables run only after that transaction has closed.
        // Their warnings are added before one "Schema updated" message per output.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            for (ComputableSchemaChange c : result.computables) {
                after.add(recipeSchemaService.updateComputableOutputSchemaForRecipe(authCtx, projectKey, c.computableType,
                        AnyLoc.resolveSmart(projectKey, c.computableId), c.newSchema, c.dropAndRecreate, c.synchronizeMetastore, null));
            }
            t.commit("Schema propagation: outputs of recipe " + result.recipeName + " updated");
        }
        for (Callable<RecipeSchemaUpdatedWarnings> c : after) c.call().messages.messages.forEach(messages::addMessage);
        for (ComputableSchemaChange c : result.computables) {
            messages.addMessage(info("Schema updated", c.computableId + " (recipe " + result.recipeName + ")"));
        }
        logger.info("Schema propagation in " + projectKey + ": updated the outputs of recipe " + result.recipeName);
    }

    /**
     * Builds the datasets whose schema changed in one job, each in the partition given for it, else, when
     * partitioned, in the default value of each of its dimensions.
     */
    private void rebuild(List<AnyLoc> datasets, InfoMessages messages) throws Exception {
        // One job covers all the updated outputs and is started on the user's behalf, marked as
        // triggered from the API.
        JobDef jd = new JobDef();
        jd.projectKey = projectKey;
        jd.type = JobDef.JobType.NON_RECURSIVE_FORCED_BUILD;
        jd.triggeredFrom = JobDef.JobTriggerType.API;
        jd.initiator = authCtx.getAssociatedDSSUserOrIdentifier();
        jd.initiationTimestamp = System.currentTimeMillis();
        String jobId;
        try (Transaction t = transactionService.beginRead()) {
            for (AnyLoc loc : datasets) {
                // The explicit partition is looked up by the output's reference as written from
                // projectKey.
                String partition = partitionsByComputable.get(loc.getSmartName(projectKey));
                SerializedDataset sd = datasetsDAO.getOrNullUnsafe(loc.projectKey, loc.localId);
                // A dataset that cannot be read, or that is not partitioned, keeps a null
                // partition unless one was given.
                if (partition == null && sd != null && sd.isPartitioned()) {
                    // Joins the default of each dimension with "|", in the dataset's dimension
                    // order. For example, dimensions country and region with defaults FR and North
                    // give "FR|North".
                    partition = sd.partitioning.dimensions.stream().map(d -> defaultPartitionValuesByDimension.get(d.name))
                            .collect(Collectors.joining("|"));
                }
                JobDef.JobOutput out = new JobDef.JobOutput(loc.projectKey, loc.localId, partition);
                // Each output is entered in the job as a dataset.
                out.type = FCType.DATASET;
                jd.outputs.add(out);
            }
            // The job is started inside the read transaction, after every output is listed, and
            // its id is then reported as a message.
            jobId = flowExecutionService.startJob(jd, authCtx);
        }
        messages.addMessage(info("Rebuild started", "job " + jobId));
    }

    private static InfoMessage info(String title, String details) {
        // Every message this class adds itself has INFO severity.
        return InfoMessage.of(InfoMessage.Severity.INFO, null, title, details);
    }
}
