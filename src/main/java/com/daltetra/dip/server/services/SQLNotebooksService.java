package com.daltetra.dip.server.services;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.sqlnotebooks.SQLNotebook;
import com.daltetra.dip.sqlnotebooks.SQLNotebookQuery;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.google.gson.reflect.TypeToken;

/**
 * The SQL notebooks of projects, in the config store ({@code projects/<KEY>/sql_notebooks/<id>.json},
 * in the thread's transaction, no permission check), and the history of their runs, by cell, outside
 * the config store ({@code sql_notebooks_history/<KEY>/<id>.json} of the data directory).
 */
@Service
public class SQLNotebooksService {
    static DKULogger logger = DKULogger.getLogger("dku.sqlnotebooks");

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private ConnectionsService connectionsService;

    private static String dir(String projectKey) {
        return "projects/" + projectKey + "/sql_notebooks";
    }

    private static String path(String projectKey, String id) {
        if (id == null || !id.matches("[A-Za-z0-9_-]+")) throw new NotFoundException("SQL notebook does not exist: " + id);
        return dir(projectKey) + "/" + id + ".json";
    }

    public List<SQLNotebook> list(String projectKey) {
        Transaction t = TransactionContext.retrieve();
        return t.listJsonNames(dir(projectKey)).stream().map(id -> t.readObjectUnsafe(path(projectKey, id), SQLNotebook.class))
                .filter(Objects::nonNull).collect(Collectors.toList());
    }

    public SQLNotebook getMandatoryUnsafe(String projectKey, String id) {
        SQLNotebook nb = TransactionContext.retrieve().readObjectUnsafe(path(projectKey, id), SQLNotebook.class);
        if (nb == null) throw new NotFoundException("SQL notebook does not exist: " + projectKey + "." + id);
        nb.id = id;
        nb.projectKey = projectKey;
        return nb;
    }

    /** Makes an empty notebook on a connection the caller may use; answers its new id. */
    public String create(AuthCtx authCtx, String projectKey, String connection, String name, String analyzedDataset) throws DKUSecurityException {
        ErrorContext.checkNotEmpty(name, "name");
        connectionsService.checkUserForConnection(authCtx, connection);
        SQLNotebook nb = new SQLNotebook();
        nb.projectKey = projectKey;
        nb.name = name;
        nb.connection = connection;
        nb.analyzedDataset = analyzedDataset;
        nb.createdBy = authCtx.getAssociatedDSSUserOrIdentifier();
        nb.createdOn = System.currentTimeMillis();
        do {
            nb.id = RandomStringUtils.randomAlphanumeric(8);
        } while (TransactionContext.retrieve().exists(path(projectKey, nb.id)));
        TransactionContext.retrieveWrite().writeObject(path(projectKey, nb.id), nb);
        return nb.id;
    }

    /** Writes the notebook, keeping who made it and when; 404 unless it exists or allowCreate. */
    public SQLNotebook save(SQLNotebook nb, boolean allowCreate) {
        ErrorContext.checkNotEmpty(nb.name, "name");
        Transaction t = TransactionContext.retrieveWrite();
        SQLNotebook old = t.readObjectUnsafe(path(nb.projectKey, nb.id), SQLNotebook.class);
        if (old == null && !allowCreate) throw new NotFoundException("SQL notebook does not exist: " + nb.projectKey + "." + nb.id);
        if (old != null) {
            nb.createdBy = old.createdBy;
            nb.createdOn = old.createdOn;
        }
        if (nb.cells == null) nb.cells = new ArrayList<>();
        TransactionContext.retrieveWrite().writeObject(path(nb.projectKey, nb.id), nb);
        return nb;
    }

    public void delete(AuthCtx authCtx, String projectKey, String id) {
        getMandatoryUnsafe(projectKey, id);
        TransactionContext.retrieveWrite().delete(path(projectKey, id));
        File h = historyFile(projectKey, id);
        TransactionContext.retrieveWrite().afterCommit(() -> h.delete());
        logger.infoV("Deleted SQL notebook %s.%s as %s", projectKey, id, authCtx);
    }

    private static File historyFile(String projectKey, String id) {
        return ApplicationConfigurator.getFile("sql_notebooks_history", projectKey, id + ".json");
    }

    private static Map<String, List<SQLNotebookQuery>> readHistory(String projectKey, String id) throws IOException {
        File f = historyFile(projectKey, id);
        if (!f.isFile()) return new LinkedHashMap<>();
        Map<String, List<SQLNotebookQuery>> h = JSON.parse(Files.readString(f.toPath()), new TypeToken<LinkedHashMap<String, List<SQLNotebookQuery>>>() {});
        return h == null ? new LinkedHashMap<>() : h;
    }

    private static void writeHistory(String projectKey, String id, Map<String, List<SQLNotebookQuery>> history) throws IOException {
        File f = historyFile(projectKey, id);
        Files.createDirectories(f.getParentFile().toPath());
        File tmp = new File(f.getPath() + ".tmp");
        Files.writeString(tmp.toPath(), JSON.json(history), StandardCharsets.UTF_8);
        Files.move(tmp.toPath(), f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING, java.nio.file.StandardCopyOption.ATOMIC_MOVE);
    }

    /** The runs by cell id; without their future ids unless asked. */
    public Map<String, List<SQLNotebookQuery>> getHistory(String projectKey, String id, boolean keepFutureIdInResponse) throws IOException {
        getMandatoryUnsafe(projectKey, id);
        Map<String, List<SQLNotebookQuery>> h;
        synchronized (this) {
            h = readHistory(projectKey, id);
        }
        if (!keepFutureIdInResponse) h.values().forEach(runs -> runs.forEach(q -> q.futureId = null));
        return h;
    }

    private void checkExists_NT(String projectKey, String id) {
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            getMandatoryUnsafe(projectKey, id);
        }
    }

    /** Replaces the whole history of the notebook. */
    public void setHistory_NT(AuthCtx authCtx, String projectKey, String id, Map<String, List<SQLNotebookQuery>> history) throws IOException {
        checkExists_NT(projectKey, id);
        synchronized (this) {
            writeHistory(projectKey, id, history == null ? new LinkedHashMap<>() : history);
        }
        logger.infoV("Set the history of SQL notebook %s.%s as %s", projectKey, id, authCtx);
    }

    /** Keeps only the latest numRunsToRetain runs of the cell, or of every cell when cellId is blank. */
    public void clearHistory_NT(AuthCtx authCtx, String projectKey, String id, String cellId, int numRunsToRetain) throws IOException {
        checkExists_NT(projectKey, id);
        if (numRunsToRetain < 0) throw ErrorContext.iae("numRunsToRetain must not be negative");
        synchronized (this) {
            Map<String, List<SQLNotebookQuery>> h = readHistory(projectKey, id);
            for (Map.Entry<String, List<SQLNotebookQuery>> e : h.entrySet()) {
                if (StringUtils.isNotBlank(cellId) && !cellId.equals(e.getKey())) continue;
                e.setValue(e.getValue().stream().sorted(Comparator.comparingLong((SQLNotebookQuery q) -> q.runOn).reversed())
                        .limit(numRunsToRetain).collect(Collectors.toList()));
            }
            h.values().removeIf(List::isEmpty);
            writeHistory(projectKey, id, h);
        }
        logger.infoV("Cleared the history of SQL notebook %s.%s (cell %s, %d runs kept) as %s", projectKey, id, cellId, numRunsToRetain, authCtx);
    }
}
