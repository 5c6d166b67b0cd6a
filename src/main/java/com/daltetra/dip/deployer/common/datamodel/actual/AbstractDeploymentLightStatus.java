/*
 * Base for deployment-kind light statuses, each adding its kind's details to the shared
 * DeploymentLightStatus. The API-service kind adds a map from endpoint id to the saved model
 * version it scores with.
 */
package com.daltetra.dip.deployer.common.datamodel.actual;

import java.util.HashMap;
import java.util.Map;

import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.lambda.model.serverconfig.BundledSMVersion;

/**
 * The light status of one kind of deployment, with what that kind adds.
 */
public abstract class AbstractDeploymentLightStatus extends DeploymentLightStatus {
    /** Also the saved model versions the deployed endpoints score with, by endpoint id. */
    public static class APIServiceDeploymentLightStatus extends AbstractDeploymentLightStatus {
        public Map<String, BundledSMVersion> endpointsSMVersions = new HashMap<>();

        public BundledSMVersion getSMVersion(String endpointId) {
            BundledSMVersion ret = endpointsSMVersions.get(endpointId);
            // An endpoint absent from the map, or mapped to null, is an illegal argument instead
            // of a null result.
            if (ret == null) throw ErrorContext.iaef("Endpoint %s of the deployment does not score with a saved model", endpointId);
            return ret;
        }
    }
}
