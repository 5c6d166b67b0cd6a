package com.daltetra.dip.dao;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;

/**
 * The recipes of projects, stored as {@code config/projects/<KEY>/recipes/<name>.json}; read and
 * written in the thread's transaction, with no permission check.
 */
@Service
public class RecipesDAO {
    static String path(String projectKey, String name) {
        return "projects/" + projectKey + "/recipes/" + name + ".json";
    }

    public List<SerializedRecipe> listUnsafe(String projectKey) {
        Transaction t = TransactionContext.retrieve();
        return t.listJsonNames("projects/" + projectKey + "/recipes").stream()
                .map(n -> getOrNullUnsafe(projectKey, n)).filter(Objects::nonNull).collect(Collectors.toList());
    }

    public SerializedRecipe getOrNullUnsafe(String projectKey, String name) {
        if (name == null || name.contains("/") || name.contains("..")) return null;
        SerializedRecipe r = TransactionContext.retrieve().readObjectUnsafe(path(projectKey, name), SerializedRecipe.class);
        if (r != null) {
            r.projectKey = projectKey;
            r.name = name;
        }
        return r;
    }

    public void save(SerializedRecipe r) {
        TransactionContext.retrieveWrite().writeObject(path(r.projectKey, r.name), r);
    }

    public void delete(String projectKey, String name) {
        TransactionContext.retrieveWrite().delete(path(projectKey, name));
    }
}
