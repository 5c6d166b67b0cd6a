/*
 * Stores API services per project through the generic project-object DAO under "lambda_services",
 * and maps each object to its project key and id in both directions. It adds read methods that
 * rely on the caller's transaction.
 */
package com.daltetra.dip.lambda.mgmt;

import com.daltetra.dip.dao.ProjectObjectsDAO;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.daltetra.lambda.model.studioconfig.DSSLambdaEndpointConfig;
import com.daltetra.lambda.model.studioconfig.LambdaService;

import org.springframework.stereotype.Service;

/**
 * The API services of projects, stored as {@code config/projects/<KEY>/lambda_services/<id>.json}.
 */
@Service
public class LambdaServicesDAO extends ProjectObjectsDAO<LambdaService> {
    static {
        // Runs once, when this class is initialized, so both endpoint config classes go through
        // DKUtils.forceInit before any service is read.
        DKUtils.forceInit(DSSLambdaEndpointConfig.class);
        DKUtils.forceInit(LambdaEndpointConfig.class);
    }

    public LambdaServicesDAO() {
        super("lambda_services", "API service", LambdaService.class);
    }

    @Override
    protected void locate(LambdaService service, String projectKey, String id) {
        service.projectKey = projectKey;
        service.id = id;
    }

    @Override
    protected AnyLoc getLoc(LambdaService service) {
        return new AnyLoc(service.projectKey, service.id);
    }

    /** The service, or null, in the thread's transaction (read or write). */
    public LambdaService getOrNull(String projectKey, String id) {
        // Delegates to the unsafe read without taking any lock of its own, so the caller must
        // already hold a transaction.
        return getOrNullUnsafe(projectKey, id);
    }

    @Override
    public LambdaService getMandatory(String projectKey, String id) {
        // Overridden to use the unsafe variant as well, so it likewise relies on the caller's
        // transaction.
        return getMandatoryUnsafe(projectKey, id);
    }
}
