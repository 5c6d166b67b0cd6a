/*
 * Manages development API server kernels, one per auth context, project and impersonated unix
 * user, kept in a concurrent cache. Kernels are started on demand and removed when stopped, idle
 * too long or used past an access timeout, by a background task that runs on a fixed delay.
 * Deployment reads the service config in a read transaction and rejects code-based endpoints for
 * users without safe-code write permission. It then generates a package into a temporary folder,
 * waits for that job, and pushes the package to the kernel through its admin client. Creation,
 * removal and cleanup all lock on the service itself, while getState reads the map without
 * locking.
 */
package com.daltetra.dip.lambda.mgmt.devserver;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.engine.AsyncCloser;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.lambda.mgmt.IPackagesMgmtService;
import com.daltetra.dip.lambda.mgmt.LambdaServicesCRUDService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.impersonation.IImpersonationResolverService;
import com.daltetra.dip.security.impersonation.UserImpersonationTarget;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.DKUExecutors;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.lambda.model.studioconfig.DSSLambdaEndpointConfig;
import com.daltetra.lambda.model.studioconfig.LambdaService;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LambdaDevServerService {
    @Autowired private TransactionService transactionService;
    @Autowired private LambdaServicesCRUDService crudService;
    @Autowired private IPackagesMgmtService packagerService;
    @Autowired private FutureService futureService;
    @Autowired private IImpersonationResolverService impersonationService;

    /**
     * Used both as the initial delay and as the delay between cleanup runs.
     */
    private static final int KERNEL_CACHE_CLEANUP_PERIOD_SEC = 60;
    public static final String KERNEL_CACHE_IDLE_TIMEOUT_KEY = "dku.devLambdaServer.cache.idle.timeout.seconds";
    private static final int KERNEL_CACHE_IDLE_TIMEOUT_IN_SECONDS = 120;
    public static final String KERNEL_CACHE_ACCESS_TIMEOUT_KEY = "dku.devLambdaServer.cache.access.timeout.seconds";
    private static final int KERNEL_CACHE_ACCESS_TIMEOUT_IN_SECONDS = 1800;
    /**
     * Read once when the service is built and expressed in seconds; cleanup multiplies by 1000, so
     * the default of 120 becomes an idle limit of 120000 ms.
     */
    private final int kernelCacheIdleTimeout = DKUApp.getParams().getIntParam(KERNEL_CACHE_IDLE_TIMEOUT_KEY, KERNEL_CACHE_IDLE_TIMEOUT_IN_SECONDS);
    /**
     * The default of 1800 seconds becomes 1800000 ms in cleanup; past it a kernel is removed even
     * if it is still in use.
     */
    private final int kernelCacheAccessTimeout = DKUApp.getParams().getIntParam(KERNEL_CACHE_ACCESS_TIMEOUT_KEY, KERNEL_CACHE_ACCESS_TIMEOUT_IN_SECONDS);
    /**
     * Keys come from getKernelKey; each value is the kernel serving that user, project and
     * unix-user combination.
     */
    private final ConcurrentHashMap<String, LambdaDevServerKernel> kernelCache = new ConcurrentHashMap<>();

    /**
     * Not final so setAsyncCloser can replace it; cleanup hands removed kernels to it so closing
     * them does not block the cleanup lock.
     */
    private AsyncCloser asyncCloser = new AsyncCloser();
    
    /**
     * The first run starts 60 seconds after construction, then 60 seconds after each run ends, so
     * runs never overlap on the single daemon thread.
     */
    @PostConstruct
    public void postConstruct() {
        logger.infoV("Scheduling periodic cleanup of Lambda dev servers every %d seconds", KERNEL_CACHE_CLEANUP_PERIOD_SEC);
        DKUExecutors.newNamedSingleDaemonThreadExecutor("LambdaDevServers-cleanup")
                .scheduleWithFixedDelay(this::cleanup, KERNEL_CACHE_CLEANUP_PERIOD_SEC, KERNEL_CACHE_CLEANUP_PERIOD_SEC, TimeUnit.SECONDS);
    }

    /**
     * Checks are made in order: stopped, then idle expiry, then access timeout; the first match
     * removes the kernel, otherwise it is kept and only logged. Catching Throwable matters because
     * a scheduled executor drops all later runs of a task once it throws.
     */
    void cleanup() {
        try {
            synchronized (this) {
                int cleaned = 0;
                // With no kernels the run ends here and logs nothing.
                if (kernelCache.size() == 0) {
                    return;
                }
                logger.infoV("Running cache cleanup on Lambda dev servers. Existing kernels=%d, idle ttl=%d ms, access ttl=%d ms",
                        kernelCache.size(), kernelCacheIdleTimeout * 1000, kernelCacheAccessTimeout * 1000);
                for (Map.Entry<String, LambdaDevServerKernel> entry: kernelCache.entrySet()) {
                    String key = entry.getKey();
                    LambdaDevServerKernel kernel = entry.getValue();
                    boolean shallRemove = false;
                    // Holds the kernel's monitor while its state and counters are read, so all
                    // checks see one snapshot with respect to any code locking the same kernel.
                    synchronized (kernel) {
                        if (LambdaDevServerKernel.KernelState.STOPPED.equals(kernel.getState())) {
                            logger.infoV("Removing stopped dev lambda server kernel %s alive for %d ms",
                                    key, kernel.getAliveTimeMs());
                            shallRemove = true;
                        } else if (kernel.unusedAndExpired(kernelCacheIdleTimeout * 1000)) {
                            logger.infoV("Removing dev lambda server kernel %s alive for %d ms, released since %d ms",
                                    key, kernel.getAliveTimeMs(), kernel.getTimeSinceLastAccessMs());
                            shallRemove = true;
                        } else if (kernel.reachedAccessTimeout(kernelCacheAccessTimeout * 1000)) {
                            logger.warnV("Removing dev lambda server kernel %s alive for %d ms, last accessed %s ms ago, that has reached the access timeout %s ms. It is %s",
                                    key, kernel.getAliveTimeMs(), kernel.getTimeSinceLastAccessMs(), kernelCacheAccessTimeout * 1000,
                                    getCurrentlyUsedMessage(kernel));
                            shallRemove = true;
                        } else if (kernel.getUsageCount() == 0) {
                            logger.infoV("Keeping dev lambda server kernel %s alive for %d ms, idle for %s ms",
                                    key, kernel.getAliveTimeMs(), kernel.getTimeSinceLastAccessMs());
                        } else {
                            logger.infoV("Keeping dev lambda server kernel %s alive for %d ms, last accessed %s ms ago. It is %s",
                                    key, kernel.getAliveTimeMs(), kernel.getTimeSinceLastAccessMs(),
                                    getCurrentlyUsedMessage(kernel));
                        }
                    }
                    // Removal happens after the kernel monitor is released but still under the
                    // service lock; removing from a ConcurrentHashMap while iterating its entrySet
                    // is allowed.
                    if (shallRemove) {
                        kernelCache.remove(key);
                        asyncCloser.close(kernel);
                        cleaned++;
                    }
                }
                logger.infoV("Cache cleanup done on lambda dev servers. Cleaned kernels=%d, remaining kernels=%d", cleaned, kernelCache.size());
            }
        } catch (Throwable t) {
            logger.warn("Cleanup on dev lambda server cache manager failed", t);
        }
    }

    /**
     * Replaces the closer used by later cleanup runs.
     */
    public void setAsyncCloser(AsyncCloser asyncCloser) {
        this.asyncCloser = asyncCloser;
    }

    private static DKULogger logger = DKULogger.getLogger("dku.lambda.devserver");

    /**
     * Picks singular or plural: a count of 1 gives "currently used by 1 process", a count of 3
     * gives "currently used by 3 processes".
     */
    private static String getCurrentlyUsedMessage(LambdaDevServerKernel kernel) {
        int usageCount = kernel.getUsageCount();
        if (usageCount == 1) {
            return "currently used by 1 process";
        }
        return String.format("currently used by %d processes", usageCount);
    }


    /**
     * StringJoiner appends a null element as "null", so without impersonation the key looks like
     * ctx__PROJ__null, which keeps it distinct from any real unix user.
     */
    @Nonnull
    private String getKernelKey(AuthCtx authCtx, String projectKey, String targetUnixUser) {
        return new StringJoiner("__")
                .add(authCtx.toString())
                .add(projectKey)
                .add(targetUnixUser)
                .toString();
    }

    /**
     * Without a cached kernel the result is STOPPED with no port and no log tail; the port is set
     * only while the kernel is starting or running.
     */
    @Nonnull
    public DevServerState getState(AuthCtx user, String projectKey) throws DKUSecurityException {
        DevServerState state = new DevServerState();
        String key = getKernelKey(user, projectKey, getTargetUnixUser(user, projectKey));
        LambdaDevServerKernel kernel = kernelCache.get(key);
        if (null != kernel) {
            state.status = kernel.getState();
            state.logTail = kernel.getLogTail();
            if (kernel.isStartingOrRunning()) {
                state.port = kernel.getPort();
            }
        } else {
            state.status = LambdaDevServerKernel.KernelState.STOPPED;
        }
        return state;
    }

    /**
     * The lookup, replacement and insertion happen under the service lock, so concurrent callers
     * with the same key share one kernel. Waiting for startup happens after the lock is released,
     * so a slow start does not block callers for other keys.
     */
    @Nonnull
    public LambdaDevServerKernel getOrCreateKernel(AuthCtx user, String projectKey) throws Exception {
        String targetUnixUser = getTargetUnixUser(user, projectKey);
        String key = getKernelKey(user, projectKey, targetUnixUser);
        LambdaDevServerKernel kernel;
        synchronized (this) {
            kernel = kernelCache.get(key);
            if (kernel != null && !kernel.isAlive()) {
                logger.warnV("Found an existing dev lambda server kernel %s, but the API node is stopped. Recreating it", key);
                // A kernel that is no longer alive is closed right away, inside the lock, before
                // its replacement takes the same key.
                kernel.close();
                kernel = null;
            }
            if (kernel == null) {
                logger.infoV("Creating dev lambda server kernel %s", key);
                kernel = new LambdaDevServerKernel(user, projectKey, targetUnixUser);
                kernelCache.put(key, kernel);
                // The kernel's future thread is started without waiting; waitStartedFixedPort
                // below does the blocking.
                futureService.registerAndStartNoWait(kernel.getLambdaDevServerFutureThread());
            }
        }
        kernel.waitStartedFixedPort();
        return kernel;
    }

    /**
     * Stops the kernel rather than closing it asynchronously; an absent key is a no-op. Once
     * removed, cleanup no longer sees the kernel.
     */
    public void removeKernel(AuthCtx user, String projectKey) throws DKUSecurityException {
        String key = getKernelKey(user, projectKey, getTargetUnixUser(user, projectKey));
        synchronized (this) {
            LambdaDevServerKernel kernel = kernelCache.get(key);
            if (null != kernel) {
                logger.infoV("Removing dev lambda server kernel %s", key);
                kernelCache.remove(key);
                kernel.stop();
            }
        }
    }

    /**
     * Returns null when impersonation is disabled or no target user is found, and that null
     * becomes part of the kernel key.
     */
    @Nullable
    public String getTargetUnixUser(AuthCtx user, String projectKey) throws DKUSecurityException {
        if (impersonationService.isEnabled()) {
            UserImpersonationTarget targetUser = impersonationService.getTargetUser(projectKey, user);
            if (null != targetUser) {
                return targetUser.unixUser;
            }
        }
        return null;
    }

    public DeploymentResponse deployService_NT(String projectKey, String id, AuthCtx liu) throws Exception {
        logger.info("Starting Lambda service deployment to dev");

        LambdaService config;
        try (Transaction t = transactionService.beginRead()) {
            config = crudService.getMandatory(projectKey, id);

            logger.info("Performing security checks");
            // The caller must be a DSSAuthCtx or the cast fails. Only callers lacking safe-code
            // write permission are checked, and one endpoint of any of the four code-based types
            // rejects the whole service.
            if (!((DSSAuthCtx) liu).getPermissions().mayWriteSafeCode()) {
                for (DSSLambdaEndpointConfig epConfig: config.endpoints) {
                    switch (epConfig.type) {
                        case CUSTOM_PREDICTION:
                        case CUSTOM_R_PREDICTION:
                        case PY_FUNCTION:
                        case R_FUNCTION:
                            throw new UnauthorizedException("This API service contains code-based endpoints. " +
                                    "You are not authorized to test them in the development server. " +
                                    "Use the API deployer to deploy them to a testing infrastructure",
                                    "apidesigner-forbidden-endpoint");
                        // Every other endpoint type passes the check.
                        default:
                            // authorized case
                    }
                }
            }
        }

        logger.info("Generating the API service package");

        // The folder is deleted when this block exits, after deployPackage returns, so the kernel
        // must have imported the package by then.
        try (AutoDelete destdir = DSSTempUtils.getTempFolder("apinode-devserver-package", projectKey + "-" + liu.getIdentifier() + "-")) {
            FutureResponse<InfoMessage.InfoMessages> response;

            // Generation starts inside a read transaction, which closes before the wait below.
            try (Transaction t = transactionService.beginRead()) {
                response = packagerService.startGeneratingPackage(destdir, projectKey, config,
                        List.of(), liu, true);
            }

            logger.info("Waiting for package");

            try {
                // When the start call already carried a result, there is no job to wait for.
                if (!response.hasResult) {
                    response = futureService.waitForFinalResponse(response.jobId);
                }
            } catch(Exception ex) {
                logger.error("Failed to generate package", ex);
                DeploymentResponse ret = new DeploymentResponse();
                ret.error = new SerializedError(ex, true);
                return ret;
            }

            // Only the first fatal message is reported, converted to a coded exception.
            if (response.result.anyFatal()) {
                DeploymentResponse ret = new DeploymentResponse();
                ret.error = new SerializedError(response.result.firstFatal().asCodedException(), true);
                return ret;
            }

            logger.info("Have package, deploying it");

            return deployPackage(id, destdir, liu, projectKey);
        }
    }

    /**
     * Runs delete, create, import and switch in that order, holding the handle from startUsing
     * across the four calls and closing it afterwards. Any exception, including a kernel startup
     * failure, becomes the error, and the finally block attaches the current server state on both
     * outcomes.
     */
    private DeploymentResponse deployPackage(String serviceId, File packageDir, AuthCtx user, String projectKey) throws Exception {
        DeploymentResponse ret = new DeploymentResponse();
        try {
            LambdaDevServerKernel kernel = getOrCreateKernel(user, projectKey);
            try (LambdaDevServerKernel.KernelHandle kernelHandle = kernel.startUsing()) {
                LambdaDevServerKernel.LambdaDevServerAdminClient client = kernel.getAdminAPIClient();
                logger.info("Deploying package for " + serviceId + " from " + packageDir);
                logger.info("Destroying service if exists");
                // Deleting first lets a redeploy of the same id start from a fresh service.
                client.deleteServiceIfExists(serviceId);
                logger.info("Creating service");
                client.createService(serviceId);
                logger.info("Importing generation");
                client.importGeneration(serviceId, packageDir);
                logger.info("Switch to it");
                client.switchToNewestGeneration(serviceId);
            }
        } catch (Exception e) {
            ret.error = new SerializedError(e, true);
        } finally {
            ret.devServerState = getState(user, projectKey);
        }
        return ret;
    }

    /**
     * The port stays null unless the kernel is starting or running.
     */
    public static class DevServerState {
        public LambdaDevServerKernel.KernelState status;
        public Integer port;
        SmartLogTail logTail;
    }

    /**
     * On success error is null; devServerState is null when package generation fails.
     */
    public static class DeploymentResponse {
        public DevServerState devServerState;
        public SerializedError error;
    }
}
