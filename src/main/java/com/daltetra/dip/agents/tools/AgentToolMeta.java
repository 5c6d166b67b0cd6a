/*
 * Defines what each agent tool type must provide and the shared steps built on it. A type supplies
 * its name, default description, input schema, validation, access check and runner factory.
 * getResultingDescriptor combines the first three with the tool's own name and extra description
 * into what an LLM is shown, and getToolCallDescription_NT reuses that name to describe a call.
 * The static helpers build flat, string-only schemas and read string settings from params.
 */
package com.daltetra.dip.agents.tools;

import org.apache.commons.lang3.StringUtils;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * A type of agent tool: what it tells the LLM of itself, what it needs access to, and how it runs.
 */
public abstract class AgentToolMeta {
    /** The tool as an LLM sees it: a function name, a description and the JSON schema of its input. */
    public static class ToolDescriptor {
        public String name;
        public String description;
        public JsonObject inputSchema;
    }

    /** A sentence telling what a call of the tool does. */
    public static class ToolCallDescription {
        public String text;
    }

    public abstract String getType();

    /** What the tool does, for the LLM. */
    protected abstract String getDefaultDescription(AgentTool tool);

    protected abstract JsonObject getInputSchema(AgentTool tool);

    /** Fails unless the settings are complete. */
    public abstract void validate(AgentTool tool);

    /** Fails unless the caller may use what the tool reads (in the thread's transaction). */
    public abstract void checkAccessDependency(AuthCtx authCtx, AgentTool tool) throws DKUSecurityException;

    public abstract AgentToolRunner buildRunner(AuthCtx authCtx, String contextProjectKey, AgentTool tool);

    public ToolDescriptor getResultingDescriptor(AuthCtx authCtx, String contextProjectKey, AgentTool tool) {
        ToolDescriptor d = new ToolDescriptor();
        // Uses the name, or the id when the name is blank, and replaces every character other than
        // a letter, digit, underscore or hyphen, so "My tool (v2)" becomes "My_tool__v2_".
        d.name = StringUtils.defaultIfBlank(tool.name, tool.id).replaceAll("[^A-Za-z0-9_-]", "_");
        // The extra description is appended on a new line only when it is not blank, so a blank
        // one leaves the default description unchanged.
        d.description = getDefaultDescription(tool)
                + (StringUtils.isBlank(tool.additionalDescriptionForLLM) ? "" : "\n" + tool.additionalDescriptionForLLM);
        d.inputSchema = getInputSchema(tool);
        return d;
    }

    /** Tells the call, naming the tool as the given descriptor does (the tool's own one when null). */
    public ToolCallDescription getToolCallDescription_NT(AuthCtx authCtx, String contextProjectKey, AgentTool tool,
                                                         LLMClient.FunctionTool descriptor, AgentToolRunner.AgentToolInput input) {
        // Prefers the function name carried by the call's descriptor, and falls back to the
        // computed descriptor name when the descriptor, its function or that name is null.
        String name = descriptor != null && descriptor.function != null && descriptor.function.name != null
                ? descriptor.function.name : getResultingDescriptor(authCtx, contextProjectKey, tool).name;
        ToolCallDescription ret = new ToolCallDescription();
        // A null input shows as {}; otherwise only the arguments object is serialised, not the
        // context or the subtool name.
        ret.text = "Calling " + name + " (" + getType() + ") with " + (input == null ? "{}" : JSON.json(input.input));
        return ret;
    }

    /** A JSON schema of an object of the given string properties, all required. */
    protected static JsonObject stringsSchema(String... names) {
        JsonObject schema = new JsonObject();
        schema.addProperty("type", "object");
        JsonObject props = new JsonObject();
        JsonArray required = new JsonArray();
        // A repeated name overwrites its own property but is added twice to required.
        for (String n : names) {
            JsonObject p = new JsonObject();
            p.addProperty("type", "string");
            props.add(n, p);
            required.add(n);
        }
        schema.add("properties", props);
        schema.add("required", required);
        return schema;
    }

    protected static String param(AgentTool tool, String name) {
        // Returns null when params is null, the key is absent or the value is JSON null;
        // getAsString fails on a non-primitive value such as an object.
        return tool.params != null && tool.params.has(name) && !tool.params.get(name).isJsonNull() ? tool.params.get(name).getAsString() : null;
    }

    protected static String requireParam(AgentTool tool, String name) {
        String v = param(tool, name);
        // A blank value counts as missing, so a value of only spaces is rejected just like an
        // absent one.
        if (StringUtils.isBlank(v)) throw new IllegalArgumentException("Agent tool of type " + tool.type + " needs 'params." + name + "'");
        return v;
    }
}
