/*
 * Runs a per-project API-node process as a development server and tracks its lifecycle. start()
 * creates a home directory, bootstraps it with a freshly generated admin key, launches the process
 * on an unused port and sends its output to a log file. LambdaDevServerFutureThread.compute()
 * calls start() and then waitForShutdown(), while callers poll waitStartedFixedPort() until a ping
 * succeeds. State moves CREATED, STARTING, RUNNING, STOPPED under the object's monitor. usageCount
 * and lastAccessTime are updated through KernelHandle, so idle kernels can be found with
 * unusedAndExpired or reachedAccessTimeout.
 */
package com.daltetra.dip.lambda.mgmt.devserver;

import com.daltetra.common.rpc.APIKeyAuthAPIClient;
import com.daltetra.common.rpc.InternalAPIClient;
import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.deployer.common.DeployerUtils;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.io.AlivenessCheckableAndClosable;
import com.daltetra.dip.kernels.DSSKernelBase;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.process.RegularProcess;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.DKUNetUtils;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.lambda.client.LambdaAdminAPIClient;
import com.daltetra.lambda.model.serverconfig.ServiceSummaryState;
import com.daltetra.lambda.tools.LambdaHomeDevBootstrapper;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.apache.directory.api.util.Strings;

public class LambdaDevServerKernel extends DSSKernelBase implements AlivenessCheckableAndClosable {
    public static final String HOST_KEY = "dku.apinode.devserver.host";
    private final AuthCtx authCtx;
    private final String projectKey;
    private final String targetUnixUser;
    private final AutoDelete lambdaHome;
    private final LambdaDevServerFutureThread lambdaDevServerFutureThread;
    private final long createdTime;
    private boolean manualStop = false;
    private KernelState state = KernelState.CREATED;
    private long lastAccessTime;
    private int usageCount = 0;
    protected File tmpOutputFile;
    private String adminApiKey;

    public LambdaDevServerKernel(@Nonnull AuthCtx authCtx, @Nonnull String projectKey, String targetUnixUser) {
        super("lambda-dev-server");

        this.authCtx = authCtx;
        this.projectKey = projectKey;
        this.targetUnixUser = targetUnixUser;

        this.createdTime = System.currentTimeMillis();
        this.lastAccessTime = createdTime;

        // The directory name joins projectKey, the caller's identifier and a random suffix, so two
        // kernels for the same project and user never share a home; the directory is only named
        // here, and the bootstrap in start() fills it.
        lambdaHome = new AutoDelete(DSSTempUtils.getTempFileNoCreate("lambda-dev-server", projectKey + "-" + authCtx.getIdentifier() + "-" + SecretKeyGenerator.generate(12)));
        lambdaDevServerFutureThread = new LambdaDevServerFutureThread((DSSAuthCtx)authCtx, this);
    }

    /**
     * Both conditions must hold. Example: usageCount 0, last access 5000 ms ago and idleTimeout
     * 3000 gives true; with usageCount 1 the result is false whatever the elapsed time.
     */
    public synchronized boolean unusedAndExpired(int idleTimeout) {
        return usageCount == 0 && getTimeSinceLastAccessMs() >= idleTimeout;
    }

    /**
     * Unlike unusedAndExpired this ignores usageCount, so a kernel that is still held by a handle
     * can time out here.
     */
    public synchronized boolean reachedAccessTimeout(int accessTimeout) {
        return getTimeSinceLastAccessMs() >= accessTimeout;
    }

    public synchronized int getUsageCount() {
        return this.usageCount;
    }

    public synchronized KernelState getState() {
        return state;
    }

    public synchronized void setState(KernelState newState) {
        state = newState;
    }

    public LambdaDevServerFutureThread getLambdaDevServerFutureThread() {
        return lambdaDevServerFutureThread;
    }

    /**
     * getState() takes the lock, but this method does not, so the answer is a snapshot that may
     * already be stale when it returns.
     */
    public boolean isStartingOrRunning() {
        KernelState currentState = getState();
        return Arrays.asList(KernelState.STARTING, KernelState.RUNNING).contains(currentState);
    }

    public synchronized long getTimeSinceLastAccessMs() {
        return System.currentTimeMillis() - lastAccessTime;
    }

    public synchronized long getAliveTimeMs() {
        return System.currentTimeMillis() - createdTime;
    }

    /**
     * Every call must be matched by one stopUsing(); returning a KernelHandle lets
     * try-with-resources do that, as waitStartedFixedPort does.
     */
    public synchronized KernelHandle startUsing() {
        usageCount++;
        lastAccessTime = System.currentTimeMillis();
        return new KernelHandle(this);
    }

    public synchronized void stopUsing() {
        usageCount--;
        lastAccessTime = System.currentTimeMillis();
    }

    /**
     * Before start() sets tmpOutputFile, and also when reading the file fails, an empty tail is
     * returned instead of an error, so callers always get an object.
     */
    public SmartLogTail getLogTail() {
        if (tmpOutputFile != null) {
            try {
                return FlowJobUtils.getSmartLogTail(DKUtils.tailFile(tmpOutputFile, 500), null);
            } catch (IOException e) {
                logger.error("Failed to retrieve log tail",e);
            }
        }
        return new SmartLogTail();
    }

    public LambdaDevServerClient getAPIClient(String apiKey) {
        // A null key is replaced by a fixed placeholder so the client is always built with some
        // key, and the server decides whether it is accepted.
        if (apiKey == null) {
            apiKey = "_no_api_key_";
        }
        return new LambdaDevServerClient(apiKey, port);
    }

    public LambdaDevServerAdminClient getAdminAPIClient() {
        // adminApiKey and port are only set in start(), so this client is usable only after
        // start() has run.
        return new LambdaDevServerAdminClient(adminApiKey, port);
    }

    public int getPort() {
        return port;
    }

    public void start() throws Exception {
        List<String> args = new ArrayList<>();
        // Without DSS_DEV the installed launcher under DIP_HOME runs the apimain_dev target, using
        // dss.cmd on Windows. In dev mode the binary comes from DKULAMBDABIN, and an Error is
        // thrown if that is unset.
        if (System.getenv("DSS_DEV") == null) {
            if (DKUtils.isOsWindows()) {
                args.add(System.getenv("DIP_HOME") + "/bin/dss.cmd");
            } else {
                args.add(System.getenv("DIP_HOME") + "/bin/dss");
            }
            args.add("run");
            args.add("apimain_dev");
        } else {
            String lambdaBin = System.getenv("DKULAMBDABIN");
            if (lambdaBin == null) {
                throw new Error("Dev mode: environment variable DKULAMBDABIN not defined");
            }
            args.add(lambdaBin);
        }

        // The port is picked before bootstrapping and then reaches the child through
        // DKU_APIMAIN_PORT and the clients through the inherited port field. A new admin key is
        // generated on each start, is written into the home by the bootstrapper, and is used by
        // getAdminAPIClient().
        port = DKUNetUtils.findUnusedPort();
        this.adminApiKey = SecretKeyGenerator.generate(32);

        // A bootstrap failure is logged and rethrown as a generic Exception with the original as
        // its cause; the process is not launched.
        try {
            LambdaHomeDevBootstrapper.bootstrap(lambdaHome, adminApiKey, authCtx, projectKey, targetUnixUser);
        } catch (Exception e) {
            logger.error("An error occurred when bootstrapping the dev lambda server home directory", e);
            throw new Exception("Error initializing the dev lambda server", e);
        }

        ProcessBuilder pb = new ProcessBuilder(args);

        pb.environment().put("DKU_APIMAIN_PORT", ""+port);
        pb.environment().put("DKU_LAMBDA_HOME", lambdaHome.getAbsolutePath());
        pb.environment().put("DKU_LAMBDA_DEVSERVER", "1");
        pb.environment().put("DKU_LAMBDA_DEVSERVER_LOGIN", authCtx.getIdentifier());
        pb.environment().put("DKU_BACKEND_PORT", "");
        pb.environment().put("DKU_NODE_TYPE", "api");
        if (null != System.getenv("DEV_MODE")) {
            pb.environment().put("DEV_MODE", "true");
        }

        logger.infoV("Starting Lambda dev server listening on port %s, in directory %s%s",
                port,
                lambdaHome.getAbsolutePath(),
                Strings.isNotEmpty(targetUnixUser) ? ", using " + targetUnixUser + " to impersonate custom code kernels" : "");

        // STARTING is set only after process.start() returns. If anything before this throws,
        // compute() sets STOPPED instead, and waitStartedFixedPort then reports the death.
        process  = new RegularProcess(pb, lambdaHome, GeneralSettingsDAO.CGrouppableProcessType.LAMBDA_DEV_SERVER, authCtx, projectKey);
        process.start();
        setState(KernelState.STARTING);
        tmpOutputFile = DKUFileUtils.getWithin(lambdaHome,"apinode-devserver-log","devserver.log");
        // The log sits in a subdirectory of the home that may not exist yet, hence mkdirsParent.
        // The same stream is passed to both tailers, so stdout and stderr interleave in one file
        // that getLogTail reads.
        DKUFileUtils.mkdirsParent(tmpOutputFile);
        FileOutputStream tmpOutputFileStream = new FileOutputStream(tmpOutputFile);
        startStandardTailers(tmpOutputFileStream, tmpOutputFileStream);
        monitorThread = new DSSKernelBase.KernelMonitorThread(this);
        monitorThread.start();
    }

    public void stop() {
        // manualStop is set before close() so that killNoWaitNoException receives true for this
        // stop.
        manualStop  =true;
        close();
    }

    /**
     * Holding a KernelHandle keeps usageCount above zero while waiting, so unusedAndExpired cannot
     * report this kernel as idle during startup. The loop polls every 300 ms and leaves only when
     * a ping succeeds or the process is found dead.
     */
    public void waitStartedFixedPort() throws Exception {
        int loops = 0;
        try (LambdaDevServerKernel.KernelHandle kernelHandle = startUsing()) {
            while (true) {
                loops++;
                Thread.sleep(300);

                KernelState kernelState = getState();

                // CREATED means compute() has not yet reached start(). Logging when loops % 10 ==
                // 5 prints at about 1.5 s and then every 3 s (10 × 300 ms).
                if (KernelState.CREATED.equals(kernelState)) {
                    if (loops % 10 == 5) {
                        logger.info("Lambda dev server is not started yet.");
                    }
                    continue;
                }

                // The child may leave an error.json in its home. A parse failure is swallowed so
                // the generic message is still used. After close(), a failure recorded by the
                // future thread is rethrown first; otherwise processExitException becomes the
                // cause.
                if (process == null || KernelState.STOPPED.equals(kernelState)) {
                    File errFile = new File(lambdaHome, "error.json");
                    SerializedError startupError = null;
                    if (errFile.isFile() && errFile.length() > 0) {
                        try {
                            startupError = JSON.parseFile(errFile, SerializedError.class);
                        } catch (Exception e) {}
                    }

                    String error = "Lambda process died before start" + (startupError == null ? "" : ":\n" + startupError.detailedMessage);
                    logger.error(error);
                    close();
                    lambdaDevServerFutureThread.throwExceptionIfAny();
                    throw new Exception(error, processExitException);
                }

                // The first successful ping is the only path to RUNNING. Failed pings are expected
                // while the server is still binding its port.
                try {
                    getAdminAPIClient().ping();
                    setState(KernelState.RUNNING);
                    logger.info("Lambda devserver is ready !");
                    return;
                } catch (Exception e) {
                    if (loops % 10 == 5) {
                        logger.info("Lambda dev server is not yet ready." + ExceptionUtils.getMessageWithCauses(e));
                    }
                }
            }
        }
    }

    public boolean isAlive() {
        KernelState currentState = getState();
        if (KernelState.STOPPED.equals(currentState)) {
            return false;
        }

        // During CREATED and STARTING the server may not be listening yet, so it counts as alive
        // without a ping; only RUNNING needs a live ping answer.
        if (Arrays.asList(KernelState.CREATED, KernelState.STARTING).contains(currentState)) {
            return true;
        }

        try {
            getAdminAPIClient().ping();
            return true;

        } catch (Exception e) {
            logger.warn("Lambda dev server is not responding anymore. " + ExceptionUtils.getMessageWithCauses(e));
            return false;
        }
    }

    /**
     * Synchronized, so concurrent calls from stop(), the abort hook and waitStartedFixedPort run
     * one at a time. The kill is skipped when the inherited killed flag is already set, but the
     * home is closed and STOPPED is set on every call.
     */
    @Override
    public synchronized void close() {
        if (!killed) {
            killNoWaitNoException(manualStop);
        }
        if (lambdaHome != null) {
            lambdaHome.close();
        }
        setState(KernelState.STOPPED);
    }

    /**
     * Closing the handle calls stopUsing() once. Closing the same handle twice would decrement
     * usageCount twice.
     */
    public static class KernelHandle implements AutoCloseable {
        LambdaDevServerKernel kernel;

        KernelHandle(LambdaDevServerKernel kernel) {
            this.kernel = kernel;
        }

        @Override
        public void close() {
            if (kernel != null) {
                kernel.stopUsing();
            }
        }
    }

    /**
     * Normal path: CREATED at construction, STARTING after the process launches, RUNNING after the
     * first ping, STOPPED after close() or a failed start.
     */
    public enum KernelState {
        STOPPED,
        CREATED,
        STARTING,
        RUNNING,
        ;
    }

    public static class LambdaDevServerClient {

        private final APIKeyAuthAPIClient apiClient;

        public LambdaDevServerClient(String apiKey, int port) {
            // Talks to the dev server host (setting dku.apinode.devserver.host), on the port the kernel picked in start().
            this.apiClient = new APIKeyAuthAPIClient("http://" + DKUApp.getParams().getStringParam(HOST_KEY, "127.0.0.1") + ":" + port, apiKey, false);
        }

        /**
         * Example: serviceId "svc", endpointId "ep" and testCallName "t1" give
         * /public/api/v1/svc/ep/t1, and the query is posted as the JSON body.
         */
        public InternalAPIClient.ResponseStringWithHeaders runTestQuery(String serviceId, String endpointId, String testCallName, JsonObject query) throws IOException {
            String path = String.format("/public/api/v1/%s/%s/%s", serviceId, endpointId, testCallName);
            return apiClient.postObjectToStringResponseAndHeaders(path, query);
        }
    }

    public static class LambdaDevServerAdminClient {

        private final LambdaAdminAPIClient apiClient;

        /**
         * Uses the same host setting as the test client, plus the deployer's infrastructure
         * connect and socket timeouts.
         */
        public LambdaDevServerAdminClient(String apiKey, int port) {
            this.apiClient = new LambdaAdminAPIClient("http://" + DKUApp.getParams().getStringParam(HOST_KEY, "127.0.0.1") + ":" + port, apiKey, false, null,
                    DeployerUtils.getInfraConnectTimeout(), DeployerUtils.getInfraSocketTimeout());
        }

        /**
         * Lists the services first so that deleting an absent service is not attempted; the match
         * uses Objects.equals, so a null id matches only a null serviceId.
         */
        public void deleteServiceIfExists(String serviceId) throws IOException {
            List<ServiceSummaryState> existingServices = apiClient.listServices();
            if (existingServices.stream().anyMatch(serviceSummaryState -> Objects.equals(serviceSummaryState.serviceId,serviceId))) {
                apiClient.deleteService(serviceId);
            }
        }

        public void createService(String serviceId) throws IOException {
            apiClient.createService(serviceId, false);
        }

        /**
         * Sends the directory's absolute path as the form field dirPath instead of uploading its
         * contents.
         */
        public void importGeneration(String serviceId, File packageDir) throws IOException {
            String importPath = "/admin/api/services/"+serviceId+"/generations/actions/importFromDirectory";
            apiClient.postFormToJSON(importPath, Void.class, "dirPath", packageDir.getAbsolutePath());
        }

        public void switchToNewestGeneration(String serviceId) throws IOException {
            apiClient.switchToNewest(serviceId);
        }

        /**
         * Posts an empty JSON object to the public ping endpoint. Any exception is treated by
         * callers as "not ready" or "not responding".
         */
        public void ping() throws Exception {
            apiClient.postObject("/public/api/v1/ping", 5000, Void.class, new JsonObject());
        }
    }

    public static class LambdaDevServerFutureThread extends SimpleFutureThread<Void> {
        LambdaDevServerKernel kernel;

        public LambdaDevServerFutureThread(DSSAuthCtx authCtx, LambdaDevServerKernel kernel) {
            super(authCtx);
            this.kernel = kernel;
        }

        /**
         * Describes the job as a dev lambda server, mentioning the impersonation user when one is
         * set, and tags it with the kernel's project.
         */
        public FuturePayload getPayload() {
            String impersonationDetails = Strings.isNotEmpty(kernel.targetUnixUser) ? ", using " + kernel.targetUnixUser + " to impersonate custom code kernels" : "";
            FuturePayload fp = FuturePayload.newSimple("dev_lambda_server", "Dev lambda server" + impersonationDetails);
            fp.targets.add(new FuturePayload.FuturePayloadTarget(kernel.projectKey, ITaggingService.TaggableType.PROJECT.name()));
            return fp;
        }

        @Override
        protected Void compute() throws Exception {
            // The abort hook is pushed before start(), so an abort during launch or while the
            // server runs closes the kernel and its home. The hook is removed when the try block
            // exits.
            try (FutureAborter.AutoCloseableAbortHook ignored = FutureAborter.pushAutoCloseableHook(() -> {
                if (null != kernel) {
                    logger.info("Dev lambda server aborted, cleaning up resources");
                    kernel.close();
                }
            })) {
                try {
                    kernel.start();
                } catch (Exception e) {
                    // Setting STOPPED lets waitStartedFixedPort stop polling and rethrow this
                    // exception through throwExceptionIfAny.
                    kernel.setState(KernelState.STOPPED);
                    throw e;
                }

                // Blocks in the inherited waitForShutdown(), which keeps the future alive for as
                // long as the kernel runs.
                kernel.waitForShutdown();
                return null;
            }
        }
    }

    private final static DKULogger logger = DKULogger.getLogger("dku.kernels.lambdadev");

}
