/*
 * Each public change runs a DAO operation and then invalidates the project's flow-graph cache, so
 * graph readers rebuild from the saved settings. save is saveWithoutEvents plus a log line. Both
 * save and delete look the dataset up first, and create checks names case-insensitively.
 */
package com.daltetra.dip.server.datasets;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.StringTransmogrifier;
import com.daltetra.dip.utils.ErrorContext;

/**
 * Creates, saves and deletes datasets in the thread's write transaction; each change drops the
 * project's cached flow graph.
 */
@Service
public class DatasetSaveService {
    static DKULogger logger = DKULogger.getLogger("dku.datasets.save");

    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private FlowGraphService flowGraphService;

    /** How a dataset comes to be; the default is a creation through the API. */
    public static class DatasetCreationContext {
        public String origin;

        public static DatasetCreationContext buildDefault() {
            DatasetCreationContext c = new DatasetCreationContext();
            c.origin = "API";
            return c;
        }
    }

    /** Fails if a dataset of that name (in any case) exists in the project. Answers the saved settings. */
    public SerializedDataset create(String projectKey, SerializedDataset sd, DatasetCreationContext context, AuthCtx authCtx) {
        // Case-insensitive, so an existing "Sales" blocks creating "sales".
        if (datasetsDAO.datasetExistsCaseInsensitive(projectKey, sd.name)) {
            throw ErrorContext.iaef("Dataset %s already exists in project %s", sd.name, projectKey);
        }
        // The project key comes from the argument, whatever the settings held.
        sd.projectKey = projectKey;
        datasetsDAO.save(sd);
        flowGraphService.invalidateCache(projectKey);
        logger.info("Dataset " + projectKey + "." + sd.name + " created by " + authCtx + " (" + context.origin + ")");
        return sd;
    }

    /** Replaces the settings of an existing dataset. */
    public void save(String projectKey, String name, SerializedDataset sd, AuthCtx authCtx) {
        saveWithoutEvents(projectKey, name, sd, authCtx);
        logger.info("Dataset " + projectKey + "." + name + " saved by " + authCtx);
    }

    /**
     * The lookup's result is discarded; only its effect on an absent dataset matters. The name is
     * then forced to the argument, so this cannot rename.
     */
    public void saveWithoutEvents(String projectKey, String name, SerializedDataset sd, AuthCtx authCtx) {
        datasetsDAO.getMandatoryUnsafe(projectKey, name);
        sd.projectKey = projectKey;
        sd.name = name;
        datasetsDAO.save(sd);
        flowGraphService.invalidateCache(projectKey);
    }

    /** A dataset name free in the project: the given one (invalid characters as {@code _}), or it with {@code _2}, {@code _3}... */
    public String transmogrifyName(String projectKey, String name) {
        StringTransmogrifier st = new StringTransmogrifier();
        // Registers every existing name so the generated one avoids them all.
        datasetsDAO.listUnsafe(projectKey).forEach(d -> st.addAlreadyTransmogrified(d.name));
        // Each character outside A-Z, a-z, 0-9 and _ becomes _, so "my data" becomes "my_data". If
        // that is taken, the suffixed forms from the class comment follow.
        return st.transmogrify(name.replaceAll("[^A-Za-z0-9_]", "_"));
    }

    public void delete(String projectKey, String name) throws IOException {
        // As in saveWithoutEvents, the lookup's result is unused; it runs before the delete.
        datasetsDAO.getMandatoryUnsafe(projectKey, name);
        datasetsDAO.delete(projectKey, name);
        flowGraphService.invalidateCache(projectKey);
    }

    /**
     * Shorthand for the name-based save, which also logs.
     */
    public void save(com.daltetra.dip.util.DatasetLocUtils.DatasetLoc loc, SerializedDataset sd, AuthCtx authCtx) {
        save(loc.getProjectKey(), loc.getName(), sd, authCtx);
    }
}
