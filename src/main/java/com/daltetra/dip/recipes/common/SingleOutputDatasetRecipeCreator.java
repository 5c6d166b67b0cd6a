/*
 * Creates the single missing output of a recipe through createOutputs, which receives the outputs
 * that do not exist yet. It parses the JSON creation settings into
 * SingleOutputRecipeCreationSettings. It then either asks the inherited
 * managedDatasetsCreationService for a managed dataset or saves a new managed folder through
 * createFolder and the inherited managedFolderDAO. A folder output has its ref replaced by the new
 * folder's random id, so the recipe points at the folder and not at the name it was given.
 */
package com.daltetra.dip.recipes.common;

import java.util.List;

import org.apache.commons.lang.RandomStringUtils;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.coremodel.SerializedRecipe.RecipeOutput;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.recipes.ManagedDatasetsCreationService.ManagedDatasetCreationSettings;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

/**
 * Creates a recipe that writes one output: when it does not exist, a managed dataset or a managed
 * folder is made for it.
 */
public class SingleOutputDatasetRecipeCreator extends GenericRecipeCreator {
    public static class OutputFolderCreationSettings {
        public String connectionId;
    }

    public static class SingleOutputRecipeCreationSettings {
        /**
         * Starts at true, so a dataset is made unless the settings turn this off; the folder
         * branch runs only when this is false and createOutputFolder is true.
         */
        public boolean createOutputDataset = true;
        public boolean createOutputFolder;
        public ManagedDatasetCreationSettings outputDatasetSettings;
        public OutputFolderCreationSettings outputFolderSettings;
    }

    public SingleOutputDatasetRecipeCreator(RecipeMeta meta, AuthCtx authCtx) {
        super(meta, authCtx);
    }

    @Override
    protected void createOutputs(SerializedRecipe recipe, List<RecipeOutput> missing, JsonObject creationSettings) throws Exception {
        // With nothing missing, creationSettings is never read, so it may be null or incomplete in
        // that case.
        if (missing.isEmpty()) return;
        // Two missing outputs fail with "would need 2" before anything is made, so no output is
        // ever created in part.
        if (missing.size() > 1) throw ErrorContext.iaef("Only one dataset output can be created (would need %d)", missing.size());
        RecipeOutput output = missing.get(0);
        SingleOutputRecipeCreationSettings settings = JSON.parse(creationSettings, SingleOutputRecipeCreationSettings.class);
        // The dataset branch wins when both flags are set, and the output's ref stays the dataset
        // name.
        if (settings.createOutputDataset) {
            if (settings.outputDatasetSettings == null) throw ErrorContext.iae("Need to create output dataset, need a connection to create it in");
            managedDatasetsCreationService.create(authCtx, recipe.projectKey, output.ref, settings.outputDatasetSettings);
        } else if (settings.createOutputFolder) {
            if (settings.outputFolderSettings == null) throw ErrorContext.iae("Need to create output folder, need a connection to create it in");
            // The ref becomes the generated id: an output named "files" ends with a ref of eight
            // random alphanumerics, and "files" is kept as the folder's display name.
            output.ref = createFolder(recipe.projectKey, output.ref, settings.outputFolderSettings.connectionId);
        } else {
            // Both flags are false, so the missing output cannot be made and the whole creation
            // fails.
            throw ErrorContext.iae("Need to create output dataset or folder, but creationInfo params are suppressing it");
        }
    }

    /** A managed folder named as the output, in a folder of its own id in the connection; answers the id. */
    private String createFolder(String projectKey, String name, String connectionId) throws Exception {
        // The folder takes its type and its connection name from this connection.
        DSSConnection c = SpringUtils.getBean(ConnectionsDAO.class).getMandatoryConnection(authCtx, connectionId);
        ManagedFolder folder = new ManagedFolder();
        folder.projectKey = projectKey;
        // The id is also used in the folder's storage path below, so the path and the id stay in
        // step.
        folder.id = RandomStringUtils.randomAlphanumeric(8);
        folder.name = name;
        folder.type = c.getType();
        folder.params.addProperty("connection", c.name);
        // The path keeps the literal ${projectKey} placeholder, left unexpanded here, e.g.
        // "${projectKey}/a1B2c3D4".
        folder.params.addProperty("path", "${projectKey}/" + folder.id);
        managedFolderDAO.save(folder);
        return folder.id;
    }
}
