/*
 * Gathers everything a package serves: the endpoints in their polymorphic form, the bundled models
 * and dataset resources they read, the auth settings and the user-defined meanings. A config built
 * in code starts with empty lists.
 */
package com.daltetra.lambda.model.serverconfig;

import com.daltetra.dip.badges.ApiServiceTypeBadges;
import com.daltetra.dip.meanings.model.UserDefinedMeaning;

import java.util.ArrayList;
import java.util.List;

/**
 * The {@code config.json} of a package: what the API node serves.
 */
public class LambdaServiceConfig {
    public List<LambdaEndpointConfig> endpoints = new ArrayList<>();
    public List<BundledSMVersion> stdModels = new ArrayList<>();
    public List<DatasetResource> datasetResources = new ArrayList<>();
    public List<ApiServiceTypeBadges.Badge> typeBadges = new ArrayList<>();
    /**
     * authMethod, authRealm and oauth2Config have no default and stay null until set.
     */
    public LambdaAuthMethod authMethod;
    public LambdaAuthRealm authRealm;
    public OAuth2Config oauth2Config;
    public List<UserDefinedMeaning> userDefinedMeanings = new ArrayList<>();
    public boolean hasOpenAPIDoc;
}
