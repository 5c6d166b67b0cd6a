package com.daltetra.dip.variables;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The variables of the instance ({@code config/variables.json}, one JSON object) and of projects
 * ({@code config/projects/<KEY>/variables.json}, with {@code standard} and {@code local} objects).
 */
@Service
public class VariablesService {
    @Autowired private TransactionService transactionService;

    /** The instance variables, overridden by the project's standard variables, then by its local ones. */
    public VariablesContext getForProject(String projectKey) {
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            VariablesContext ctx = new VariablesContext();
            ctx.with(flatten(TransactionContext.retrieve().readObjectUnsafe("variables.json", JsonObject.class)));
            JsonObject project = TransactionContext.retrieve().readObjectUnsafe("projects/" + projectKey + "/variables.json", JsonObject.class);
            if (project != null) {
                if (project.get("standard") instanceof JsonObject standard) ctx.with(flatten(standard));
                if (project.get("local") instanceof JsonObject local) ctx.with(flatten(local));
            }
            return ctx;
        }
    }

    /** Variables as strings: a JSON string as is, any other value in its JSON form. */
    private static Map<String, String> flatten(JsonObject obj) {
        Map<String, String> ret = new LinkedHashMap<>();
        if (obj == null) return ret;
        for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
            JsonElement v = e.getValue();
            if (v == null || v.isJsonNull()) continue;
            ret.put(e.getKey(), v.isJsonPrimitive() && v.getAsJsonPrimitive().isString() ? v.getAsString() : v.toString());
        }
        return ret;
    }
}
