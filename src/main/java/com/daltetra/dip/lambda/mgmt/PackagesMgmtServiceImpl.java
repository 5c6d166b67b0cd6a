/*
 * Runs service package generation as a background future. startGeneratingPackage builds and
 * initialises a ServicePackager for a target directory, wraps it in a GenerationTask, and submits
 * that task to FutureService. The task's execute builds the package while collecting InfoMessages,
 * then publishes a package event naming the directory and the endpoints. done stays null until
 * execute reaches its last step. postRunCleanup uses done, together with the aborted flag, to
 * delete the directory of a run that failed or was stopped.
 */
package com.daltetra.dip.lambda.mgmt;

import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.coremodel.SerializedProject.PermissionItem;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.FutureThread;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent.ActionType;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.lambda.model.studioconfig.LambdaService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PackagesMgmtServiceImpl implements IPackagesMgmtService {
    @Autowired
    private FutureService futureService;
    @Autowired
    private PubSubService messagingService;

    /**
     * The payload targets the service by project key and id. Each task builds it once, in its
     * constructor, and getPayload returns it.
     */
    public static FuturePayload buildFuturePayload(LambdaService srcConfig) {
        FuturePayload fp = new FuturePayload();
        fp.action = "create_lambda_package";
        fp.targets.add(new FuturePayload.FuturePayloadTarget(srcConfig.projectKey, srcConfig.id,
                srcConfig.id, TaggableType.LAMBDA_SERVICE.name()));
        fp.displayName = "Generating DSΛ package";
        return fp;
    }

    /**
     * done is the result slot read by getResult. It is only set as the final step of execute.
     */
    class GenerationTask extends FutureThread<InfoMessages> {
        ServicePackager packager;
        File destdir;
        InfoMessages done = null;
        private final FuturePayload futurePayload;

        public GenerationTask(DSSAuthCtx login, ServicePackager packager, File destdir) {
            super(login);
            this.packager = packager;
            this.destdir = destdir;
            this.futurePayload = buildFuturePayload(packager.srcConfig);
        }

        @Override
        public FuturePayload getPayload() {
            return futurePayload;
        }

        public InfoMessages getResult() {
            return done;
        }

        @Override
        public double getDangerosity() {
            return 0;
        }

        @Override
        public void execute() throws Exception {
            InfoMessages ret = new InfoMessages();
            packager.build_NT(ret);

            // packageId is the directory's own name, so a destdir ending in 'v3' is reported with
            // packageId 'v3'.
            var details = new JsonObject();
            details.addProperty("packageId", destdir.getName());
            details.addProperty("location", destdir.getAbsolutePath());

            var endpoints = new JsonArray();
            // The event lists the output of deDuplicateEndpointNames, not the raw endpoint list of
            // the config.
            for (var ep: ServicePackager.deDuplicateEndpointNames(packager.srcConfig.endpoints)) {
                var epo = new JsonObject();
                epo.addProperty("id", ep.id);
                epo.addProperty("type", ep.type.name());
                endpoints.add(epo);
            }
            details.add("endpoints", endpoints);

            String projectKey = packager.srcConfig.projectKey;
            // Published immediately with publish, not through publishAfterTransaction.
            messagingService.publish(new TaggableObjectChangedEvent(TaggableType.LAMBDA_SERVICE, projectKey,
                    packager.srcConfig.id, getOwner(), ActionType.LAMBDA_SERVICE_PACKAGE).withDetails(details));

            // Set last, so an exception from the build or the publish leaves done null, and
            // postRunCleanup then deletes destdir.
            done = ret;
        }

        @Override
        public void postRunCleanup() {
            if (aborted || done == null) {
                try {
                    DKUFileUtils.delete(destdir);
                } catch (IOException e) {
                    // A failed delete is only logged, so cleanup does not throw.
                    logger.warn(e);
                }
            }
        }
    }

    @Override
    public FutureResponse<InfoMessages> startGeneratingPackage(File destdir, String projectKey, LambdaService config,
            List<PermissionItem> permissions, AuthCtx liu, boolean forDev) throws Exception {
        assert (destdir.isDirectory());
        ServicePackager sp = new ServicePackager(liu, projectKey, config, permissions, destdir, forDev);
        sp.init();

        // The cast requires liu to be a DSSAuthCtx; any other AuthCtx type raises
        // ClassCastException here.
        GenerationTask gt = new GenerationTask((DSSAuthCtx) liu, sp, destdir);
        // The TypeToken supplies the generic response type to runFuture.
        return futureService.runFuture(gt, 1, new TypeToken<FutureResponse<InfoMessages>>() {});
    }

    private final static DKULogger logger = DKULogger.getLogger("dku.lambda.packager");

}
