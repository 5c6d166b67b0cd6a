/*
 * Writes explanations of a whole project, or of one flow zone, with an LLM, as background tasks.
 * Both start methods parse the options and read a display name on the caller's thread, then hand
 * the work to FutureService. The task calls explain with a PromptBuilder, which runs inside the
 * same read transaction that reads the LLM id from the general settings. explain then makes one
 * completion, with a system message built from language, purpose and verbosity. It returns the
 * trimmed text, or ok false with a logged reason.
 */
package com.daltetra.dip.aiexplanations.flow;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.aiexplanations.ExplainStuffFrontendResponse;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.Zone;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.dataflow.FlowZone;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.graph.GraphNode;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.LLMClientFactory;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

/**
 * Explains projects in words: a background task describes the project's configuration to the LLM
 * named in the general settings ({@code generativeAISettings.aiExplanationsLLMId}) and answers its text.
 */
@Service
public class AIFlowExplanationService {
    static DKULogger logger = DKULogger.getLogger("dku.aiexplanations");

    /** At most this many of the project's objects are described to the LLM. */
    private static final int MAX_OBJECTS = 200;
    /**
     * When withObjectsConfigs is set, each object's serialized configuration is cut to this many
     * characters.
     */
    private static final int MAX_OBJECT_CONFIG_CHARS = 2000;

    @Autowired private FutureService futureService;
    @Autowired private TransactionService transactionService;
    @Autowired private ProjectsService projectsService;
    @Autowired private GeneralSettingsDAO generalSettingsDAO;
    @Autowired private FlowGraphService flowGraphService;

    /** How long the explanation is, and the most tokens the LLM may answer with. */
    enum Verbosity {
        SHORT("in two or three sentences", 200),
        MEDIUM("in one or two paragraphs", 600),
        /**
         * maxOutputTokens per level: SHORT allows 200, MEDIUM 600 and LONG 1500.
         */
        LONG("in several paragraphs, object by object", 1500);

        final String instruction;
        final int maxOutputTokens;

        Verbosity(String instruction, int maxOutputTokens) {
            this.instruction = instruction;
            this.maxOutputTokens = maxOutputTokens;
        }
    }

    /** The options JSON: language, purpose, verbosity. */
    static class ExplanationOptions {
        String language = "english";
        String purpose = "GENERIC";
        Verbosity verbosity = Verbosity.MEDIUM;

        /**
         * Missing or blank JSON gives the defaults english, GENERIC and MEDIUM; each key that is
         * present overrides one default.
         */
        static ExplanationOptions parse(String json) {
            ExplanationOptions o = new ExplanationOptions();
            JsonObject obj;
            try {
                obj = json == null || json.isBlank() ? new JsonObject() : JSON.parse(json, JsonObject.class);
            } catch (JsonParseException e) {
                // Only JSON syntax errors get this message; a key whose value has the wrong shape
                // fails later in getAsString, which is not caught here.
                throw new IllegalArgumentException("Malformed explanation options: " + e.getMessage());
            }
            if (obj.has("language")) o.language = obj.get("language").getAsString();
            if (obj.has("purpose")) o.purpose = obj.get("purpose").getAsString();
            if (obj.has("verbosity")) {
                String v = obj.get("verbosity").getAsString();
                try {
                    // Matching ignores case by upper-casing: "long" selects LONG, while "brief"
                    // leads to the error below.
                    o.verbosity = Verbosity.valueOf(v.toUpperCase());
                } catch (IllegalArgumentException e) {
                    throw new IllegalArgumentException("Unknown verbosity '" + v + "', expected one of SHORT, MEDIUM, LONG");
                }
            }
            return o;
        }
    }

    /**
     * Starts explaining the project in the background. With withObjectsConfigs, the prompt carries the
     * configuration of each object of the project, else one line per object.
     */
    public FutureResponse<ExplainStuffFrontendResponse> startExplainingProject(AuthCtx authCtx, String projectKey, String explanationOptions,
                                                                               boolean withObjectsConfigs) throws InterruptedException {
        // Options are parsed before the task starts, so bad options fail the request itself.
        ExplanationOptions options = ExplanationOptions.parse(explanationOptions);
        String projectName;
        try (Transaction t = transactionService.beginRead()) {
            // The project name is read now, in a short read transaction, because getPayload needs
            // it for the task's target.
            projectName = projectsService.getMandatoryUnsafe(projectKey).name;
        }
        return futureService.runFuture(new SimpleFutureThread<ExplainStuffFrontendResponse>(authCtx) {
            @Override
            protected ExplainStuffFrontendResponse compute() throws Exception {
                return explainProject(authCtx, projectKey, options, withObjectsConfigs);
            }

            @Override
            public FuturePayload getPayload() {
                FuturePayload payload = FuturePayload.newSimple("explainProject", "Explain project " + projectKey);
                payload.targets.add(new FuturePayload.FuturePayloadTarget(projectKey, projectKey, projectName, "PROJECT"));
                return payload;
            }
        }, 0, new TypeToken<FutureResponse<ExplainStuffFrontendResponse>>() {});
    }

    /** Starts explaining one zone of the project's flow in the background: its objects and how they link. */
    public FutureResponse<ExplainStuffFrontendResponse> startExplainingFlowZone(AuthCtx authCtx, String projectKey, String zoneId,
                                                                                String explanationOptions, boolean withObjectsConfigs) throws InterruptedException {
        ExplanationOptions options = ExplanationOptions.parse(explanationOptions);
        String zoneName;
        try (Transaction t = transactionService.beginRead()) {
            // The zone's name is read from the project graph now, for the payload; the task later
            // fetches the graph again to describe the zone.
            zoneName = flowGraphService.getProjectGraph(projectKey, true).getZone(zoneId).getName();
        }
        return futureService.runFuture(new SimpleFutureThread<ExplainStuffFrontendResponse>(authCtx) {
            @Override
            protected ExplainStuffFrontendResponse compute() throws Exception {
                // describeZone ignores the transaction it is handed and reads through
                // FlowGraphService, but it still runs while that transaction is open.
                return explain(authCtx, projectKey, options, t -> describeZone(projectKey, zoneId));
            }

            @Override
            public FuturePayload getPayload() {
                FuturePayload payload = FuturePayload.newSimple("explainFlowZone", "Explain flow zone " + projectKey + "." + zoneId);
                payload.targets.add(new FuturePayload.FuturePayloadTarget(projectKey, zoneId, zoneName, "FLOW_ZONE"));
                return payload;
            }
        }, 0, new TypeToken<FutureResponse<ExplainStuffFrontendResponse>>() {});
    }

    /**
     * Receives the open read transaction so the prompt can read project objects through it; an
     * IOException from building passes out of explain.
     */
    private interface PromptBuilder {
        String build(Transaction t) throws IOException;
    }

    private ExplainStuffFrontendResponse explainProject(AuthCtx authCtx, String projectKey, ExplanationOptions options,
                                                        boolean withObjectsConfigs) throws IOException, InterruptedException {
        // The project is loaded inside the prompt builder, that is, within explain's transaction
        // at task time, not when the task was started.
        return explain(authCtx, projectKey, options, t -> describeProject(t, projectsService.getMandatoryUnsafe(projectKey), withObjectsConfigs));
    }

    private ExplainStuffFrontendResponse explain(AuthCtx authCtx, String projectKey, ExplanationOptions options,
                                                 PromptBuilder promptBuilder) throws IOException, InterruptedException {
        String llmId;
        String prompt;
        try (Transaction t = transactionService.beginRead()) {
            llmId = generalSettingsDAO.getUnsafe().generativeAISettings.aiExplanationsLLMId;
            // Returning from inside the try block still closes the transaction on this path.
            if (StringUtils.isBlank(llmId)) {
                return failure("No LLM is configured for AI explanations (general settings: generativeAISettings.aiExplanationsLLMId)");
            }
            // The prompt is built before the transaction closes; the LLM call below happens
            // outside it.
            prompt = promptBuilder.build(t);
        }

        LLMClient.SingleCompletionQuery query = new LLMClient.SingleCompletionQuery();
        // Options go verbatim into the system message, with the purpose lower-cased; the defaults
        // give "Write in english, for a generic audience, in one or two paragraphs."
        query.messages.add(new LLMClient.ChatMessage("system", "You explain data projects to their users. Write in "
                + options.language + ", for a " + options.purpose.toLowerCase() + " audience, "
                + options.verbosity.instruction + ". Answer with the explanation only."));
        query.messages.add(new LLMClient.ChatMessage("user", prompt));
        LLMClient.CompletionSettings settings = new LLMClient.CompletionSettings();
        settings.maxOutputTokens = options.verbosity.maxOutputTokens;

        LLMClient.SimpleCompletionResponseOrError response;
        // Only IllegalArgumentException and IllegalStateException from decoding the id, opening
        // the client or completing become a failure response; others, such as
        // InterruptedException, propagate.
        try (LLMClient client = LLMClientFactory.get(authCtx, projectKey, LLMStructuredRef.decodeId(llmId))) {
            response = client.complete(query, settings);
        } catch (IllegalArgumentException | IllegalStateException e) {
            return failure("Cannot use LLM " + llmId + ": " + e.getMessage());
        }
        // An unsuccessful or blank answer becomes a failure response rather than an exception, so
        // the task completes with ok false.
        if (!response.ok) return failure("The LLM call failed: " + response.errorMessage);
        if (StringUtils.isBlank(response.text)) return failure("The LLM answered with no text");
        ExplainStuffFrontendResponse ret = new ExplainStuffFrontendResponse();
        ret.ok = true;
        ret.explanation = response.text.trim();
        return ret;
    }

    /**
     * Logs the reason as a warning and returns it with ok false; explanation stays null.
     */
    private static ExplainStuffFrontendResponse failure(String reason) {
        logger.warn("AI explanation failed: " + reason);
        ExplainStuffFrontendResponse ret = new ExplainStuffFrontendResponse();
        ret.reason = reason;
        return ret;
    }

    /** The zone's name and description, and its objects with what each reads and what reads it. */
    private String describeZone(String projectKey, String zoneId) {
        FlowZone fz = flowGraphService.getProjectGraph(projectKey, true).getFlowZone(zoneId);
        Zone zone = fz.getZone();
        StringBuilder sb = new StringBuilder();
        sb.append("Explain this zone of the flow of project ").append(projectKey).append(".\n");
        sb.append("Zone name: ").append(zone.getName()).append('\n');
        if (StringUtils.isNotBlank(zone.description)) sb.append("Current description: ").append(zone.description.trim()).append('\n');
        List<GraphNode> nodes = fz.getNodes();
        // An empty zone still gets a prompt, with this line in place of an object list.
        if (nodes.isEmpty()) sb.append("The zone holds no object yet.\n");
        // Only the first MAX_OBJECTS nodes are listed, and no line reports how many were left out.
        for (GraphNode n : nodes.subList(0, Math.min(nodes.size(), MAX_OBJECTS))) {
            sb.append("- ").append(n.getTaggableType()).append(' ').append(n.getRef(projectKey));
            // Recipes whose model type is set also show that type; the pattern binds r only for
            // FlowRecipe nodes.
            if (n instanceof FlowRecipe r && r.getModel().type != null) sb.append(" type: ").append(r.getModel().type).append(';');
            // Neighbours are written as comma-joined refs, such as "reads: a, b;", and are omitted
            // when there are none.
            if (!n.getPredecessors().isEmpty()) sb.append(" reads: ").append(refs(n.getPredecessors(), projectKey)).append(';');
            if (!n.getSuccessors().isEmpty()) sb.append(" read by: ").append(refs(n.getSuccessors(), projectKey)).append(';');
            sb.append('\n');
        }
        return sb.toString();
    }

    private static String refs(Collection<GraphNode> nodes, String projectKey) {
        return nodes.stream().map(n -> n.getRef(projectKey)).collect(Collectors.joining(", "));
    }

    /** The project's name, description, and the objects of its config folder, by kind. */
    private String describeProject(Transaction t, SerializedProject project, boolean withObjectsConfigs) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("Explain this project.\n");
        sb.append("Project key: ").append(project.projectKey).append('\n');
        sb.append("Project name: ").append(StringUtils.defaultIfBlank(project.name, project.projectKey)).append('\n');
        if (StringUtils.isNotBlank(project.description)) sb.append("Current description: ").append(project.description.trim()).append('\n');

        // Objects are discovered on disk, in the folder ApplicationConfigurator.getFile gives for
        // config/projects/<projectKey>; each one is then read through the transaction.
        Path dir = ApplicationConfigurator.getFile("config", "projects", project.projectKey).toPath();
        List<Path> objects;
        try (Stream<Path> files = Files.walk(dir)) {
            // Keeps regular .json files as paths relative to the project folder, drops anything
            // under .git and files at the folder's top level (a name count of 1), and sorts them,
            // so the order and the cut at MAX_OBJECTS are deterministic.
            objects = files.filter(p -> Files.isRegularFile(p) && p.getFileName().toString().endsWith(".json"))
                    .map(dir::relativize)
                    .filter(p -> !p.startsWith(".git") && p.getNameCount() > 1)
                    .sorted()
                    .collect(Collectors.toList());
        }
        // With no objects, the prompt ends here, without an object count.
        if (objects.isEmpty()) {
            sb.append("The project holds no object yet.\n");
            return sb.toString();
        }
        // The count covers every object found, including those past MAX_OBJECTS.
        sb.append("Objects of the project (").append(objects.size()).append("):\n");
        for (Path rel : objects.subList(0, Math.min(objects.size(), MAX_OBJECTS))) {
            // The kind is the folder path with forward slashes: recipes/x.json gives kind recipes
            // and name x, while a/b/c.json gives kind a/b.
            String kind = rel.getParent().toString().replace(File.separatorChar, '/');
            String name = rel.getFileName().toString().replaceFirst("\\.json$", "");
            // The object is read through the transaction by its path under projects/; a null or
            // non-object result only drops the summary fields below.
            JsonElement config = t.readObjectUnsafe("projects/" + project.projectKey + "/" + kind + "/" + rel.getFileName(), JsonElement.class);
            sb.append("- ").append(kind).append(' ').append(name);
            if (config != null && config.isJsonObject()) {
                JsonObject o = config.getAsJsonObject();
                // Only these three fields are summarized on the object's line, and only when they
                // are primitive and not blank; each is trimmed and followed by ';'.
                for (String field : new String[] {"type", "shortDesc", "description"}) {
                    if (o.has(field) && o.get(field).isJsonPrimitive() && StringUtils.isNotBlank(o.get(field).getAsString())) {
                        sb.append(" ").append(field).append(": ").append(o.get(field).getAsString().trim()).append(';');
                    }
                }
            }
            sb.append('\n');
            if (withObjectsConfigs && config != null) {
                // abbreviate keeps at most 2000 characters of the JSON, ending with "..." when it
                // cuts.
                sb.append("  configuration: ").append(StringUtils.abbreviate(JSON.json(config), MAX_OBJECT_CONFIG_CHARS)).append('\n');
            }
        }
        // With 250 objects, for example, 200 are described and "(and 50 more objects)" is added.
        if (objects.size() > MAX_OBJECTS) sb.append("(and ").append(objects.size() - MAX_OBJECTS).append(" more objects)\n");
        return sb.toString();
    }
}
