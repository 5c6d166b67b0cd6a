/*
 * Defines what a guardrail checks and the result objects a pipeline fills in. A runner's check
 * turns a text into a Finding or null. The pipeline runner then turns findings into the action,
 * message and audit data of a typed response, which also carries the query or answer being
 * checked. build picks a runner by the type in its settings. ForbiddenTerms is the one type it
 * knows, and it compiles its patterns once at construction and reuses them on every check.
 */
package com.daltetra.dip.llm.governance;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import com.daltetra.dip.llm.online.LLMClient;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * One guardrail: it looks at the text of a query or of an answer and lets it pass, passes it with an
 * audit record, or refuses it. Built from its settings by {@link #build}.
 */
public abstract class GuardrailRunner {
    public enum Action { PASS, PASS_WITH_AUDIT, FAIL, RETRY }

    /** What the guardrails of one call have found so far. */
    public static class GuardrailContext {
        /**
         * The pipeline runner appends the message of every finding here, refusals included, in the
         * order found.
         */
        public List<String> findings = new ArrayList<>();
    }

    /**
     * Starts as PASS with no audit data, and the pipeline runner changes it only when a guardrail
     * has a finding.
     */
    public static class GuardrailResponse {
        public Action action = Action.PASS;
        public JsonArray auditData;
        public String message;

        /**
         * Carries the refusal message, which is null when no guardrail refused.
         */
        public LLMClient.RefusalException toException() {
            return new LLMClient.RefusalException(message);
        }
    }

    public static class CompletionQueryGuardrailResponse extends GuardrailResponse {
        public LLMClient.SingleCompletionQuery query;
    }

    public static class CompletionResponseGuardrailResponse extends GuardrailResponse {
        public LLMClient.SimpleCompletionResponseOrError response;
    }

    public static class ImageGenerationQueryGuardrailResponse extends GuardrailResponse {
        public LLMClient.ImageGenerationQuery imageGenerationQuery;
    }

    public static class ImageGenerationResponseGuardrailResponse extends GuardrailResponse {
        public LLMClient.ImageGenerationResponseOrError imageGenerationResponse;
    }

    /** What a guardrail found in a text: refuse it, or only record it. */
    public static class Finding {
        public final boolean refuse;
        public final String message;

        Finding(boolean refuse, String message) {
            this.refuse = refuse;
            this.message = message;
        }
    }

    public final String type;

    protected GuardrailRunner(String type) {
        this.type = type;
    }

    /** What the guardrail finds in the text of a query ({@code isQuery}) or of an answer; null if nothing. */
    public abstract Finding check(String text, boolean isQuery);

    public static GuardrailRunner build(GuardrailsPipelineSettings.GuardrailSettings settings) {
        // Missing params become an empty object, so every ForbiddenTerms default applies. Any
        // other type, including a null one, throws.
        if ("ForbiddenTerms".equals(settings.type)) return new ForbiddenTermsGuardrail(settings.params == null ? new JsonObject() : settings.params);
        throw new IllegalArgumentException("Unknown guardrail type: " + settings.type);
    }

    /**
     * Refuses (action {@code FAIL}, the default) or records (action {@code AUDIT}) texts holding one of
     * its terms as a whole word, whatever the case. Params: {@code terms}, {@code onQuery} and
     * {@code onResponse} (both true by default), {@code action}.
     */
    static class ForbiddenTermsGuardrail extends GuardrailRunner {
        /**
         * terms and patterns are filled in step, so index i of one matches index i of the other.
         * terms keeps the original spelling for messages.
         */
        private final List<String> terms = new ArrayList<>();
        private final List<Pattern> patterns = new ArrayList<>();
        private final boolean onQuery;
        private final boolean onResponse;
        private final boolean refuse;

        ForbiddenTermsGuardrail(JsonObject params) {
            super("ForbiddenTerms");
            if (params.has("terms")) {
                for (JsonElement e : params.getAsJsonArray("terms")) {
                    terms.add(e.getAsString());
                    // The term is lowercased and quoted so regex characters match literally. The
                    // lookarounds forbid a letter or digit on either side, so the term cat matches
                    // in 'The Cat.' but not in 'concatenate' or 'cat2'.
                    patterns.add(Pattern.compile("(?<![\\p{L}\\p{N}])" + Pattern.quote(e.getAsString().toLowerCase(Locale.ROOT)) + "(?![\\p{L}\\p{N}])"));
                }
            }
            onQuery = !params.has("onQuery") || params.get("onQuery").getAsBoolean();
            onResponse = !params.has("onResponse") || params.get("onResponse").getAsBoolean();
            String action = params.has("action") ? params.get("action").getAsString() : "FAIL";
            // Checked once at construction: any other value, such as a lowercase fail, throws here
            // rather than at check time.
            if (!action.equals("FAIL") && !action.equals("AUDIT")) throw new IllegalArgumentException("Unknown ForbiddenTerms action: " + action);
            refuse = action.equals("FAIL");
        }

        @Override
        public Finding check(String text, boolean isQuery) {
            if (text == null || (isQuery ? !onQuery : !onResponse)) return null;
            String lower = text.toLowerCase(Locale.ROOT);
            // Terms are tried in the order given, and only the first match is reported even when
            // the text holds several.
            for (int i = 0; i < patterns.size(); i++) {
                if (patterns.get(i).matcher(lower).find()) {
                    return new Finding(refuse, (isQuery ? "The query" : "The answer") + " holds the forbidden term '" + terms.get(i) + "'");
                }
            }
            return null;
        }
    }
}
