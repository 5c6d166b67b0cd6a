/*
 * Creates, saves and deletes API-node service definitions stored through LambdaServicesDAO,
 * working inside the current write transaction. create and save each run the pre-save policy
 * hooks, then persist a deep copy of the service on which auth-realm keys are encrypted.
 * addEndpoint builds on either create or a fetched service and finishes by calling save. Each
 * write queues a TaggableObjectChangedEvent through publishAfterTransaction, and save also
 * registers the union of service and endpoint tags with the tagging service.
 */
package com.daltetra.dip.lambda.mgmt;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.badges.ApiServiceTypeBadgesService;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.cuspol.CustomFieldsService;
import com.daltetra.dip.cuspol.CustomPolicyHooksRegistry;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TaggingService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.model.serverconfig.LambdaAuthMethod;
import com.daltetra.lambda.model.serverconfig.OAuth2Config;
import com.daltetra.lambda.model.serverconfig.QueryAPIKey;
import com.daltetra.lambda.model.studioconfig.DSSLambdaEndpointConfig;
import com.daltetra.lambda.model.studioconfig.LambdaService;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LambdaServicesCRUDService {
    @Autowired
    private LambdaServicesDAO dao;
    @Autowired
    private PubSubService messagingService;
    @Autowired
    private CustomFieldsService customFieldsService;
    @Autowired
    private CustomPolicyHooksRegistry customPolicyHooksRegistry;
    @Autowired
    private PasswordEncryptionService passwordEncryptionService;
    @Autowired
    private TaggingService taggingService;
    @Autowired
    private ApiServiceTypeBadgesService typeBadgesService;


    /**
     * The four getters pass straight through to the DAO. This class adds no checks of its own on
     * reads.
     */
    public LambdaService getOrNull(String projectKey, String id) throws IOException {
        return dao.getOrNull(projectKey, id);
    }

    public LambdaService getOrNullUnsafe(String projectKey, String id) throws IOException {
        return dao.getOrNullUnsafe(projectKey, id);
    }

    public LambdaService getMandatoryUnsafe(String projectKey, String id) throws IOException {
        return dao.getMandatoryUnsafe(projectKey, id);
    }

    public LambdaService getMandatory(String projectKey, String id) throws IOException {
        return dao.getMandatory(projectKey, id);
    }

    /**
     * Validates, versions, badges and stores a service, using the user of the current write
     * transaction for hooks, the version tag and the event.
     */
    public void save(LambdaService config) throws IOException, CodedException {
        com.google.common.base.Preconditions.checkNotNull(config.projectKey);
        com.google.common.base.Preconditions.checkNotNull(config.id);

        Set<String> endpointsIds = new HashSet<>();
        // Set.add returns false on a repeat, so endpoints with ids [a, b, a] fail on the second
        // 'a', before anything is read or written.
        config.endpoints.stream().map(e -> e.id).forEach(id -> {
            if (!endpointsIds.add(id)) throw ErrorContext.iaef("Duplicate endpoint id '%s' in service %s of project %s", id, config.id, config.projectKey);
        });

        RWTransactionRef t = TransactionContext.retrieveWrite();
        LambdaService preExisting = dao.getOrNull(config.projectKey, config.id);

        // Hooks see both the stored version and the incoming one, and they run before the version
        // tag and badges on the incoming object are changed.
        customPolicyHooksRegistry.onPreObjectSave(t.getUser(), preExisting, config);

        // The new tag is derived from the stored tag and the current user, not from any tag the
        // caller put on config.
        config.versionTag = VersionTag.increment(preExisting.versionTag, t.getUser().getIdentifier());

        // update badges
        config.typeBadges = typeBadgesService.computeBadges(config);

        // Persist a deep copy of the service
        LambdaService configCopy = JSON.deepCopy(config);

        // Copy endpoints with a Gson that serializes null entries
        Gson gsonWithSerializedNulls = JSON.gsonForNoNaNAndNull();
        // This replaces the endpoint list taken from the whole-service copy with copies made by
        // the null-writing Gson.
        configCopy.endpoints = config.endpoints.stream()
                .map(e -> JSON.deepCopy(e, gsonWithSerializedNulls))
                .collect(Collectors.toList());

        // Encryption is called on the object that is about to be stored, after badges were already
        // computed from config.
        if (configCopy.authRealm != null) {
            configCopy.authRealm.encryptKeysIfNotEncrypted(passwordEncryptionService);
        }

        dao.save(configCopy);

        // Register both service and endpoint tags
        List<String> allEndpointTags = configCopy.endpoints.stream()
                .flatMap(endpoint -> endpoint.tags.stream())
                .distinct()
                .toList();
        // Example: service tags [x, y] and endpoint tags [y, z] give [x, y, z], with service tags
        // first and then endpoint tags not yet seen.
        List<String> serviceAndEndpointsTags = Stream.concat(configCopy.tags.stream(), allEndpointTags.stream())
                .distinct()
                .toList();
        taggingService.onObjectSaved(configCopy.projectKey, serviceAndEndpointsTags);

        // The event is passed to publishAfterTransaction and tied to the transaction, rather than
        // published at once as the packaging task does.
        final TaggableObjectChangedEvent.ActionType action = TaggableObjectChangedEvent.ActionType.LAMBDA_SERVICE_EDIT;
        messagingService.publishAfterTransaction(new TaggableObjectChangedEvent(ITaggingService.TaggableType.LAMBDA_SERVICE,
                config.projectKey, config.id, t.getUser(), action));
    }

    /**
     * With serviceCreation true, create() validates and persists the new service, then the
     * endpoint is appended and save() writes it again. Duplicate ids are then left to save's own
     * check. Otherwise the id is checked against the loaded service before the endpoint is
     * appended. Returns the service with the endpoint added.
     */
    public LambdaService addEndpoint(String projectKey, String serviceId, DSSLambdaEndpointConfig endpoint, boolean serviceCreation) throws IOException, CodedException {
        logger.info("Add an endpoint of type: " + endpoint.type);
        LambdaService service;
        if (serviceCreation) {
            service = create(projectKey, serviceId);
        } else {
            service = dao.getMandatory(projectKey, serviceId);
            // Reject an endpoint id already used in this service
            if (service.endpoints.stream().anyMatch(ep -> ep.id.equals(endpoint.id)))
                throw ErrorContext.iaef("Endpoint ID %s already exists in service %s", endpoint.id, serviceId);
        }

        service.endpoints.add(endpoint);
        save(service);
        return service;
    }

    /**
     * Listing uses the DAO's listUnsafe variant, while getOrNull uses the plain DAO read.
     */
    public List<LambdaService> list(String projectKey) throws IOException {
        return dao.listUnsafe(projectKey);
    }

    /**
     * Only ASCII letters, digits, underscore and dash are accepted, so 'my-svc_1' passes while
     * 'my.svc' and '' fail. The existence check runs before the write-transaction assertion.
     */
    public LambdaService create(String projectKey, String id) throws IOException, CodedException {
        if (!id.matches("^[A-Za-z0-9_-]+$"))
            throw ErrorContext.iaef("Service id is invalid: %s", id);

        if (getOrNull(projectKey, id) != null)
            throw ErrorContext.iaef("Service %s already exists", id);

        // The transaction is asserted before its user is read for the key and the tags.
        TransactionContext.assertAttachedRWTransaction();
        RWTransactionRef t = TransactionContext.retrieveWrite();

        LambdaService newService = new LambdaService();
        newService.projectKey = projectKey;
        newService.id = id;

        // On Daltetra Cloud, default to API key auth with a generated key
        if (DKUApp.isDaltetraCloud()) {
            logger.debugV("Daltetra Cloud mode enabled - setting authorization method to API key and generating a default key for service %s.%s", projectKey, id);
            newService.authMethod = LambdaAuthMethod.API_KEYS;
            QueryAPIKey newKey = new QueryAPIKey();
            // The fixed id means each new service created in this mode starts with exactly one
            // key, named DEFAULT_KEY.
            newKey.id = "DEFAULT_KEY";
            newKey.label = "Default API key";
            newKey.key = SecretKeyGenerator.generate(32);
            newKey.createdOn = System.currentTimeMillis();
            newKey.createdBy = t.getUser().getIdentifier();
            newService.authRealm.queryKeys.add(newKey);
        } else {
            // Outside Daltetra Cloud, services start public with an empty OAuth2 config.
            newService.authMethod = LambdaAuthMethod.PUBLIC;
            newService.oauth2Config = new OAuth2Config();
        }

        customFieldsService.enrichWithDefaultCustomFieldsForTaggableObject(newService);

        // For a new service, the creation and version tags start as the same object.
        newService.creationTag = new VersionTag(t.getUser().getIdentifier());
        newService.versionTag =  newService.creationTag;

        // Passing null as the previous version marks this save as a creation for the hooks.
        customPolicyHooksRegistry.onPreObjectSave(t.getUser(), null, newService);

        LambdaService newServiceCopy = JSON.deepCopy(newService);
        if (newServiceCopy.authRealm != null) {
            newServiceCopy.authRealm.encryptKeysIfNotEncrypted(passwordEncryptionService);
        }
        dao.save(newServiceCopy);

        final TaggableObjectChangedEvent.ActionType action = TaggableObjectChangedEvent.ActionType.LAMBDA_SERVICE_CREATE;
        messagingService.publishAfterTransaction(new TaggableObjectChangedEvent(ITaggingService.TaggableType.LAMBDA_SERVICE,
                projectKey, id, t.getUser(), action));

        // Returns the in-memory object, not newServiceCopy, which is the one that was saved.
        return newService;
    }

    /**
     * Loads the service so the pre-delete hook can inspect it, then removes it through the DAO and
     * queues a delete event.
     */
    public void delete(String projectKey, String id) throws Exception {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        LambdaService service = dao.getMandatory(projectKey, id);
        customPolicyHooksRegistry.onPreObjectDelete(t.getUser(), service);
        dao.delete(projectKey, id);

        final TaggableObjectChangedEvent.ActionType action = TaggableObjectChangedEvent.ActionType.LAMBDA_SERVICE_DELETE;
        messagingService.publishAfterTransaction(new TaggableObjectChangedEvent(ITaggingService.TaggableType.LAMBDA_SERVICE,
                projectKey, id, t.getUser(), action));
    }

    private final static DKULogger logger = DKULogger.getLogger("dku.lambda.services");
}
