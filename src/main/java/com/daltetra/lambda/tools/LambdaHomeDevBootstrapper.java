package com.daltetra.lambda.tools;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

/**
 * Lays out the home folder of a dev API node: {@code config/server.json} with the admin key the node accepts, the
 * project and user it serves, and the Unix user its code runs as (if any); {@code services/} for the services.
 */
public class LambdaHomeDevBootstrapper {
    public static void bootstrap(File home, String adminApiKey, AuthCtx authCtx, String projectKey, String targetUnixUser) throws IOException {
        File config = new File(home, "config");
        Files.createDirectories(config.toPath());
        Files.createDirectories(new File(home, "services").toPath());
        JsonObject server = new JsonObject();
        server.add("adminAPIKeys", JSON.gson().toJsonTree(List.of(adminApiKey)));
        server.addProperty("devServerProjectKey", projectKey);
        server.addProperty("devServerLogin", authCtx.getIdentifier());
        if (targetUnixUser != null) server.addProperty("impersonationTargetUnixUser", targetUnixUser);
        Files.writeString(new File(config, "server.json").toPath(), JSON.pretty(server));
    }
}
