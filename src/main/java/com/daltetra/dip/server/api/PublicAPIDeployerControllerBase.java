/*
 * Holds the shared handlers for the public deployer APIs, customized by subclasses that supply a
 * deployments service, a published items service, an infras service, an infras DAO and a license
 * flag test. Each read resolves the caller inside a read transaction. Some reads then call the
 * services after that transaction closes, while others compute and write the JSON while it is
 * still open. Handlers that change published items or infras use a write transaction bound to the
 * request and commit with a message naming the kind of item. Among these handlers, only createItem
 * checks the license and emits audit events for both success and failure.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.deployer.apideployer.datamodel.config.AbstractAPIServiceDeployment;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractPublishedItemBasicInfo;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeployment;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.deployer.common.datamodel.config.CheckInfraReadPermissionResponse;
import com.daltetra.dip.deployer.common.datamodel.config.PublishedItem;
import com.daltetra.dip.deployer.common.deployments.AbstractDeploymentsService;
import com.daltetra.dip.deployer.common.deployments.actions.DeploymentActionsService;
import com.daltetra.dip.deployer.common.infra.AbstractInfrasService;
import com.daltetra.dip.deployer.common.infra.DeploymentInfrasDAO;
import com.daltetra.dip.deployer.common.published.AbstractPublishedItemsService;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.license.LicenseRestrictionException;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.AbstractLicenseFeaturesStatusBuilder;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class PublicAPIDeployerControllerBase extends PublicAPIControllerBase {

    // Supporting services.
    @Autowired protected TransactionService transactionService;
    @Autowired protected MetaAuthService authService;
    @Autowired protected FutureService futureService;
    @Autowired protected AuditTrailService auditTrailService;
    @Autowired private LicenseStatusService licenseStatusService;
    @Autowired private LicenseEnforcementService licenseEnforcementService;
    @Autowired private PasswordEncryptionService passwordEncryptionService;
    @Autowired protected DeploymentActionsService deploymentActionsService;

    // Tool customization
    abstract AbstractDeploymentsService<? extends AbstractDeployment, ? extends AbstractPublishedItemBasicInfo, ? extends AbstractDeploymentInfra> getDeploymentsService();
    abstract AbstractPublishedItemsService<? extends AbstractDeployment, ? extends AbstractPublishedItemBasicInfo, ? extends AbstractDeploymentInfra, ?> getPublishedItemsService();
    abstract AbstractInfrasService<? extends AbstractDeployment, ? extends AbstractPublishedItemBasicInfo, ? extends AbstractDeploymentInfra> getInfrasService();
    abstract DeploymentInfrasDAO<? extends AbstractDeploymentInfra> getInfrasDAO();
    /**
     * Tells checkLicense whether the license features include this deployer; each subclass decides
     * which flag counts.
     */
    abstract boolean hasLicenseFlag(AbstractLicenseFeaturesStatusBuilder.LicenseFeaturesStatus features);

    /**
     * Deployer name used in the license error text, in audit event names and in the deployment
     * delete call; publishedItemType names the item kind in commit messages and audit keys.
     */
    final private String deploymentType;
    final private String publishedItemType;

    /**
     * Throws unless the license features carry this deployer's flag or the licensing status
     * reports ceEntrepriseTrial, so a trial passes even when the flag is absent.
     */
    void checkLicense() throws LicenseRestrictionException {
        LicenseStatusService.LicensingStatus licenseStatus = licenseStatusService.getLicensingStatus();

        AbstractLicenseFeaturesStatusBuilder.LicenseFeaturesStatus licenseFeatures = licenseEnforcementService.getFeaturesStatus();
        if (!hasLicenseFlag(licenseFeatures)
                && !licenseStatus.ceEntrepriseTrial) {
            throw new LicenseRestrictionException(deploymentType + " Deployer is not available in your license");
        }
    }

    /**
     * Package-private, so only subclasses in this package can call it; both type labels are fixed
     * for the controller's lifetime.
     */
    PublicAPIDeployerControllerBase(String deploymentType, String publishedItemType) {
        this.deploymentType = deploymentType;
        this.publishedItemType = publishedItemType;
    }


    /**
     * The read transaction covers only authentication; the listing and its checks run after the
     * transaction has closed.
     */
    void listDeployments(HttpServletRequest req,
                         HttpServletResponse resp) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
        }
        writeJSON(resp, getDeploymentsService().listLightStatusUnsafe_NT_Check(authCtx));
    }

    /**
     * Follows the listDeployments pattern for a single deployment, passing the id and the resolved
     * auth context to the service.
     */
    void getDeploymentLightStatus(HttpServletRequest req,
                                  HttpServletResponse resp,
                                  String deploymentId) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
        }
        writeJSON(resp, getDeploymentsService().getLightStatusMandatoryUnsafe_NT_Check(deploymentId, authCtx));
    }

    void deleteDeployment(HttpServletRequest req,
                          HttpServletResponse resp,
                          String deploymentId,
                          boolean ignorePreDeleteErrors) throws Exception {
        // The caller is resolved with no transaction open, and the deletion below runs without one
        // as well.
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        // ignorePreDeleteErrors is forwarded as is, together with this controller's
        // deploymentType.
        AbstractDeploymentsService.DeploymentDeletionReport ret = getDeploymentsService().delete_NT_Check(deploymentType, deploymentId, authCtx,
                ignorePreDeleteErrors);
        // The report is written only when it records a failure; a deletion without failures
        // returns an empty response body.
        if (ret.hasFailure()) {
            writeJSON(resp, ret);
        }
    }

    void getDeploymentSettings(HttpServletRequest req,
                               HttpServletResponse resp,
                               String deploymentId) throws Exception {
        // Here the settings are loaded and written to the response while the read transaction is
        // still open.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);

            AbstractDeployment deploymentSettings = getDeploymentsService().getSettingsMandatory_Check(deploymentId, authCtx);
            // For API service deployments the auth keys are decrypted, if encrypted, on the
            // settings object before it is written, so the JSON carries them decrypted.
            if (deploymentSettings instanceof AbstractAPIServiceDeployment) {
                ((AbstractAPIServiceDeployment)deploymentSettings).auth.decryptKeysIfEncrypted(this.passwordEncryptionService);
            }
            writeJSON(resp, deploymentSettings);
        }
    }

    void listItems(HttpServletRequest req,
                   HttpServletResponse resp) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
        }
        writeJSON(resp, getPublishedItemsService().listLightStatusUnsafe_NT_Check(authCtx));
    }

    @AuditInline
    void createItem(HttpServletRequest req,
                    HttpServletResponse resp,
                    String publishedItemId) throws Exception {
        // Checked before the transaction and outside the try below, so an unlicensed call fails
        // with LicenseRestrictionException and this method emits no audit event for it.
        checkLicense();

        final PublishedItem item;
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            // The id is passed as both of the first two arguments; the settings are then read back
            // under the same transaction so the response shows the stored item.
            getPublishedItemsService().createPublishedItem_Check(publishedItemId, publishedItemId, t.getUser());
            item = getPublishedItemsService().getPublishedItemSettingsMandatoryUnsafe_Check(publishedItemId, t.getUser());
            // Commits before the success event is emitted, so that event follows a stored change.
            t.commitV("Created published %s: %s", publishedItemType.toLowerCase(), publishedItemId);
            // Example: with deploymentType "API" and publishedItemType "Service", the event is
            // named "apideployer-service-create" and carries the key "publishedServiceId".
            auditTrailService.generic(String.format("%sdeployer-%s-create", deploymentType.toLowerCase(), publishedItemType.toLowerCase()))
                .with(String.format("published%sId", publishedItemType), publishedItemId)
                .emit();
        } catch (Exception e) {
            // Any exception from the block above emits a failure event with the same name and key,
            // then is rethrown unchanged so the request still fails.
            auditTrailService.failure(String.format("%sdeployer-%s-create", deploymentType.toLowerCase(), publishedItemType.toLowerCase()), e)
                .with(String.format("published%sId", publishedItemType), publishedItemId)
                .emit();
            throw e;
        }
        writeJSON(resp, item);
    }

    /**
     * Takes an already resolved user and runs the delete with no transaction of its own; unlike
     * the other handlers it writes no response.
     */
    void deleteItem(AuthCtx user, String publishedItemId) throws Exception {
        getPublishedItemsService().deletePublishedItem_NT_Check(publishedItemId, user);
    }

    void getItemLightStatus(HttpServletRequest req,
                            HttpServletResponse resp,
                            String publishedItemId) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
        }
        writeJSON(resp, getPublishedItemsService().getPublishedItemLightStatusUnsafe_NT_Check(publishedItemId, authCtx));
    }

    void getItemSettings(HttpServletRequest req,
                         HttpServletResponse resp,
                         String publishedItemId) throws Exception {
        // Settings are fetched and written within the read transaction, unlike getItemLightStatus
        // above, which writes after it closes.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            writeJSON(resp, getPublishedItemsService().getPublishedItemSettingsMandatoryUnsafe_Check(publishedItemId, authCtx));
        }
    }

    void saveItemSettings(HttpServletRequest req,
                          HttpServletResponse resp,
                          String publishedItemId) throws Exception {
        // The body is parsed before the write transaction opens; publishedItemId itself appears
        // only in the commit message.
        PublishedItem d = getRequestBodyAs(req, PublishedItem.class);
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            getPublishedItemsService().savePublishedItem_Check(d, t.getUser());
            t.commitV("Updated settings of published %s: %s ", publishedItemType.toLowerCase(), publishedItemId);
        }
    }

    void listInfras(HttpServletRequest req,
                    HttpServletResponse resp) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            // The listing and the JSON write both happen while the read transaction is open.
            writeJSON(resp, getInfrasService().listLightStatusUnsafe_Check(authCtx));
        }
    }

    void getInfraSettings(HttpServletRequest req,
                          HttpServletResponse resp,
                          String infraId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            writeJSON(resp, getInfrasService().getSettingsMandatoryUnsafe_CheckAdminAndHooks(infraId, authCtx));
        }
    }

    void getInfraLightStatus(HttpServletRequest req,
                             HttpServletResponse resp,
                             String infraId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            writeJSON(resp, getInfrasService().getLightStatusUnsafe_Check(infraId, authCtx));
        }
    }

    void checkInfraReadPermission(HttpServletRequest req,
            HttpServletResponse resp,
            String infraId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            // The infra is loaded straight from the DAO, and hasReadPermission then decides the
            // flag in the response, so a caller without read rights gets a normal answer holding
            // false rather than an error.
            AbstractDeploymentInfra infra = getInfrasDAO().getMandatoryUnsafe(infraId);
            CheckInfraReadPermissionResponse response =
                    new CheckInfraReadPermissionResponse(AbstractInfrasService.hasReadPermission(infra, authCtx));
            writeJSON(resp, response);
        }
    }

    void deleteInfra(HttpServletRequest req,
                     String infraId) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            // The infra is looked up with the write transaction's user before deletion, and the
            // delete and commit happen in that same transaction.
            AbstractDeploymentInfra infra = getInfrasService().getSettingsMandatoryUnsafe_CheckAdmin(infraId, t.getUser());
            getInfrasService().delete(infra);
            // The commit message names the infra's JSON type along with its id.
            t.commitV("Deleted %s infra: %s", JSON.getType(infra), infraId);
        }
    }
}
