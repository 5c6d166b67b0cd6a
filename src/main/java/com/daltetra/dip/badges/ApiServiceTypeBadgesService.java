/*
 * computeBadges walks the service's endpoints and asks getEndpointBadges for each one's badges,
 * merging them without duplicates. getEndpointBadges maps the endpoint type through badgeOf. The
 * tags argument is passed along but plays no part in the result.
 */
package com.daltetra.dip.badges;

import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig.EndpointType;
import com.daltetra.lambda.model.studioconfig.DSSLambdaEndpointConfig;
import com.daltetra.lambda.model.studioconfig.LambdaService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Badges of API services and endpoints, from the types of their endpoints.
 */
@Service
public class ApiServiceTypeBadgesService {
    public List<ApiServiceTypeBadges.Badge> getEndpointBadges(EndpointType type, List<String> tags) {
        List<ApiServiceTypeBadges.Badge> ret = new ArrayList<>();
        // A null type yields an empty list, so such an endpoint adds no badge.
        if (type != null) ret.add(badgeOf(type));
        return ret;
    }

    /** The badges of the service's endpoints, each once, in the order of the endpoints. */
    public ApiServiceTypeBadges computeBadges(LambdaService service) {
        ApiServiceTypeBadges ret = new ApiServiceTypeBadges();
        // E.g. endpoints typed STD_PREDICTION, PY_FUNCTION and STD_PREDICTION give [PREDICTION,
        // PYTHON_FUNCTION].
        for (DSSLambdaEndpointConfig ep : service.endpoints) {
            for (ApiServiceTypeBadges.Badge b : getEndpointBadges(ep.type, ep.tags)) {
                if (!ret.badges.contains(b)) ret.badges.add(b);
            }
        }
        return ret;
    }

    private static ApiServiceTypeBadges.Badge badgeOf(EndpointType type) {
        switch (type) {
        case STD_PREDICTION: return ApiServiceTypeBadges.Badge.PREDICTION;
        case STD_CAUSAL_PREDICTION: return ApiServiceTypeBadges.Badge.CAUSAL_PREDICTION;
        case STD_FORECAST: return ApiServiceTypeBadges.Badge.FORECAST;
        case STD_CLUSTERING: return ApiServiceTypeBadges.Badge.CLUSTERING;
        // CUSTOM_PREDICTION and CUSTOM_R_PREDICTION share one badge.
        case CUSTOM_PREDICTION:
        case CUSTOM_R_PREDICTION: return ApiServiceTypeBadges.Badge.CUSTOM_PREDICTION;
        case DATASETS_LOOKUP: return ApiServiceTypeBadges.Badge.DATASET_LOOKUP;
        case PY_FUNCTION: return ApiServiceTypeBadges.Badge.PYTHON_FUNCTION;
        case R_FUNCTION: return ApiServiceTypeBadges.Badge.R_FUNCTION;
        // Any endpoint type without its own case above gets SQL_QUERY.
        default: return ApiServiceTypeBadges.Badge.SQL_QUERY;
        }
    }
}
