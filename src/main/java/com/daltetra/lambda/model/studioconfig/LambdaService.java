package com.daltetra.lambda.model.studioconfig;

import com.daltetra.dip.badges.ApiServiceTypeBadges;
import com.daltetra.dip.dao.InterestsInternalDB;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableListItem;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObject;
import com.daltetra.dip.timelines.TimelinesService;
import com.daltetra.lambda.model.serverconfig.LambdaAuthMethod;
import com.daltetra.lambda.model.serverconfig.LambdaAuthRealm;
import com.daltetra.lambda.model.serverconfig.LambdaServiceConfig;
import com.daltetra.lambda.model.serverconfig.LambdaServiceGenTag;
import com.daltetra.lambda.model.serverconfig.OAuth2Config;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * An API service of a project, stored as {@code config/projects/<KEY>/lambda_services/<id>.json}: its
 * endpoints and how its queries are let in. Packages of it are what API nodes serve.
 */
public class LambdaService extends TaggableObject {
    public String projectKey;
    public String id;
    public String name;
    public List<DSSLambdaEndpointConfig> endpoints = new ArrayList<>();
    public LambdaAuthMethod authMethod = LambdaAuthMethod.PUBLIC;
    public LambdaAuthRealm authRealm = new LambdaAuthRealm();
    public OAuth2Config oauth2Config;
    public ApiServiceTypeBadges typeBadges = new ApiServiceTypeBadges();
    public String releaseNotes;
    public Map<String, JsonElement> customFields = new LinkedHashMap<>();
    public List<DeploymentMonitoringConfig> deploymentMonitoring = new ArrayList<>();

    public String getFullId() {
        return projectKey + "." + id;
    }

    /** The first query key, the one the designer's test queries give; null if the service has none. */
    public String getAPIKeyOrNull() {
        return authRealm == null || authRealm.queryKeys.isEmpty() ? null : authRealm.queryKeys.get(0).key;
    }

    public DeploymentMonitoringConfig getDeploymentMonitoringConfig(String deploymentId, String endpointId) {
        return deploymentMonitoring.stream().filter(c -> c.deploymentId.equals(deploymentId) && c.endpointId.equals(endpointId))
                .findFirst().orElse(null);
    }

    @Override
    public ITaggingService.TaggableType getTaggableType() {
        return ITaggingService.TaggableType.LAMBDA_SERVICE;
    }

    @Override
    public String getProjectKey() {
        return projectKey;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getDisplayName() {
        return name != null ? name : id;
    }

    /** A service with its packages, its timeline and the caller's interest in it. */
    public static class LambdaServiceSummary {
        /** A built package: its id (the generation), when it was made, its config.json and tag.json. */
        public static class Package {
            public String id;
            public long mtime;
            public LambdaServiceConfig config;
            public LambdaServiceGenTag tag;

            public Package(String id, long mtime, LambdaServiceConfig config, LambdaServiceGenTag tag) {
                this.id = id;
                this.mtime = mtime;
                this.config = config;
                this.tag = tag;
            }
        }

        public LambdaService object;
        public List<Package> packages = new ArrayList<>();
        public TimelinesService.TimelineWithVersioning timeline;
        public InterestsInternalDB.Interest interest;
    }

    /** A service in the list of a project's services. */
    public static class LambdaServiceListItem extends TaggableListItem {
        public LambdaAuthMethod authMethod;
        public List<ApiServiceTypeBadges.Badge> typeBadges;
        public int endpointsCount;
        public List<String> endpointIds;

        public LambdaServiceListItem(LambdaService service) {
            super(service);
            this.authMethod = service.authMethod;
            this.typeBadges = service.typeBadges.list();
            this.endpointsCount = service.endpoints.size();
            this.endpointIds = service.endpoints.stream().map(e -> e.id).collect(Collectors.toList());
        }

        @Override
        public ITaggingService.TaggableType getTaggableType() {
            return ITaggingService.TaggableType.LAMBDA_SERVICE;
        }
    }
}
