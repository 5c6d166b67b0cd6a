/*
 * Manages a deployer's deployments, each stored as a JSON file read and written through the
 * thread's transaction, with access decided from its infra and its published item. Reading needs
 * read on either side, while creating, saving, updating and deleting need deploy on both, checked
 * through checkDeployPermissions. An update reads the deployment and infra in a short read
 * transaction, then runs the subclass's deploy_NT in a background future and records the report in
 * DeploymentActionsService's file history, which deletion also clears. The Govern checks turn the
 * infra's policy and Govern's list of known packages into warnings or errors.
 */
package com.daltetra.dip.deployer.common.deployments;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.deployer.common.DeployerCodes;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractInfraBasicInfo;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractPublishedItemBasicInfo;
import com.daltetra.dip.deployer.common.datamodel.actual.DeploymentLightStatus;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeployment;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.deployer.common.datamodel.config.PublishedItem;
import com.daltetra.dip.deployer.common.deployments.actions.DeploymentActionsService;
import com.daltetra.dip.deployer.common.deployments.actions.DeploymentUpdate;
import com.daltetra.dip.deployer.common.deployments.actions.FullDeploymentUpdate;
import com.daltetra.dip.deployer.common.engine.DeploymentReport;
import com.daltetra.dip.deployer.common.infra.DeploymentInfrasDAO;
import com.daltetra.dip.deployer.common.published.AbstractPublishedItemsService;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.gh.GovernIntegrationService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.google.gson.reflect.TypeToken;

/**
 * The deployments of a deployer, one JSON file each under {@code config/<deployer>/deployments/}:
 * reading them (for those who read their infra or published item), creating and saving them (for
 * those who deploy on both), updating them onto their infra in a background task whose report goes
 * to the update history, the Govern status of what they deploy, and deleting them.
 */
public abstract class AbstractDeploymentsService<D extends AbstractDeployment, P extends AbstractPublishedItemBasicInfo, I extends AbstractDeploymentInfra> {
    static DKULogger logger = DKULogger.getLogger("dku.deployer.deployments");

    static {
        DKUtils.forceInit(AbstractDeployment.class);
    }

    @Autowired protected TransactionService transactionService;
    @Autowired protected FutureService futureService;
    @Autowired protected DeploymentActionsService deploymentActionsService;
    @Autowired private GovernIntegrationService governIntegrationService;

    /** The deployer's folder: {@code api-deployer} or {@code project-deployer}. */
    protected abstract String getDeployerFolder();

    protected abstract Class<D> getDeploymentClass();

    protected abstract DeploymentInfrasDAO<I> getInfrasDAO();

    protected abstract AbstractPublishedItemsService<D, P, I, ?> getPublishedItemsService();

    /** Fails unless the published item has that package (bundle, version). */
    protected abstract void checkPackageExists(String publishedItemId, String packageId);

    /** Deploys the deployment onto its infra, telling what it does in the report. */
    protected abstract void deploy_NT(D deployment, I infra, AuthCtx authCtx, DeploymentReport report) throws Exception;

    /** Removes what the deployment put on its infra, before the deployment is deleted. */
    protected abstract void undeploy_NT(D deployment, I infra, AuthCtx authCtx) throws Exception;

    /** Points the deployment at another package of its published item. */
    public abstract void switchVersion(String deploymentId, String newVersionId, AuthCtx authCtx) throws Exception;

    /**
     * Collects what went wrong while removing a deployment from its infra. A non-empty list does
     * not by itself mean the deployment file stayed, because with ignorePreDeleteErrors the
     * deletion goes on past the error.
     */
    public static class DeploymentDeletionReport {
        public String deploymentId;
        public List<String> errors = new ArrayList<>();

        public boolean hasFailure() {
            return !errors.isEmpty();
        }
    }

    /**
     * Callers must refuse ids containing a slash before building a path, as getOrNullUnsafe does
     * and as create_Check's id pattern ensures.
     */
    private String path(String id) {
        return getDeployerFolder() + "/deployments/" + id + ".json";
    }

    public D getOrNullUnsafe(String id) {
        // A null id, or one with a slash, answers null without any read, which keeps every read
        // inside the deployments folder.
        if (id == null || id.contains("/")) return null;
        return TransactionContext.retrieve().readObjectUnsafe(path(id), getDeploymentClass());
    }

    /**
     * Needs a transaction already bound to the thread. Names that getOrNullUnsafe refuses, or that
     * read as null, are skipped instead of failing the whole list.
     */
    public List<D> listUnsafe() {
        Transaction t = TransactionContext.retrieve();
        List<D> ret = new ArrayList<>();
        for (String id : t.listJsonNames(getDeployerFolder() + "/deployments")) {
            D d = getOrNullUnsafe(id);
            if (d != null) ret.add(d);
        }
        return ret;
    }

    /**
     * Writes into the thread's write transaction without committing; the caller owns that
     * transaction and must commit it.
     */
    protected void saveUnsafe(D d) {
        TransactionContext.retrieveWrite().writeObject(path(d.id), d);
    }

    private PublishedItem getPublishedItemOrNull(String id) {
        return id == null ? null : getPublishedItemsService().getPublishedItemSettingsOrNullUnsafe(id);
    }

    /**
     * Admins always pass. Otherwise read on either the infra or the published item is enough, so a
     * user who can read only the item still sees deployments on infras they cannot read. A missing
     * infra or item simply grants nothing from that side.
     */
    public boolean mayRead(D d, AuthCtx authCtx) {
        if (authCtx.isAdmin()) return true;
        I infra = getInfrasDAO().getOrNullUnsafe(d.infraId);
        PublishedItem item = getPublishedItemOrNull(d.getPublishedItemId());
        return (infra != null && infra.mayRead(authCtx)) || (item != null && AbstractPublishedItemsService.mayRead(item, authCtx));
    }

    public D getSettingsMandatoryUnsafe_Check(String deploymentId, AuthCtx authCtx) throws DKUSecurityException {
        // Existence is checked before permission, so an unknown id gives NotFoundException even to
        // a caller who could read nothing.
        D d = getOrNullUnsafe(deploymentId);
        if (d == null) throw new NotFoundException("Deployment " + deploymentId + " does not exist");
        if (!mayRead(d, authCtx)) throw new DKUSecurityException("Action forbidden, you may not read deployment " + deploymentId);
        return d;
    }

    public D getSettingsMandatory_Check(String deploymentId, AuthCtx authCtx) throws DKUSecurityException {
        return getSettingsMandatoryUnsafe_Check(deploymentId, authCtx);
    }

    /** Fails unless the caller may deploy the published item onto the infra. */
    public void checkDeployPermissions(String infraId, String publishedItemId, AuthCtx authCtx) throws DKUSecurityException {
        // The infra must exist (getMandatoryUnsafe throws otherwise) and so must the item. Deploy
        // is needed on both, infra first, so a caller who lacks both gets the infra message.
        I infra = getInfrasDAO().getMandatoryUnsafe(infraId);
        PublishedItem item = getPublishedItemOrNull(publishedItemId);
        if (item == null) throw new NotFoundException("Published item " + publishedItemId + " does not exist");
        if (!infra.mayDeploy(authCtx)) throw new DKUSecurityException("Action forbidden, you may not deploy onto infra " + infraId);
        if (!AbstractPublishedItemsService.mayDeploy(item, authCtx)) {
            throw new DKUSecurityException("Action forbidden, you may not deploy " + publishedItemId);
        }
    }

    public void checkDeployPermissions(String deploymentId, AuthCtx authCtx) throws DKUSecurityException {
        // Read on the deployment is checked first, then deploy on its stored infra and published
        // item.
        D d = getSettingsMandatoryUnsafe_Check(deploymentId, authCtx);
        checkDeployPermissions(d.infraId, d.getPublishedItemId(), authCtx);
    }

    /** A light status of the deployment's kind, filled with what that kind adds. */
    protected DeploymentLightStatus newLightStatus(D d) throws IOException {
        return new DeploymentLightStatus();
    }

    private DeploymentLightStatus lightStatus(D d) throws IOException {
        // The subclass's object is filled with the fields every kind shares. A deleted infra
        // leaves infraBasicInfo null instead of failing, and lastUpdate is read from the file
        // history rather than the transaction.
        DeploymentLightStatus ret = newLightStatus(d);
        ret.deploymentBasicInfo = d;
        I infra = getInfrasDAO().getOrNullUnsafe(d.infraId);
        ret.infraBasicInfo = infra == null ? null : AbstractInfraBasicInfo.of(infra);
        ret.lastUpdate = deploymentActionsService.getLastOrNull(getDeployerFolder(), d.id);
        return ret;
    }

    public List<DeploymentLightStatus> listLightStatusUnsafe_NT_Check(AuthCtx authCtx) throws IOException {
        List<DeploymentLightStatus> ret = new ArrayList<>();
        // Reuses the thread's transaction when there is one, else opens a read transaction that
        // the try block closes. Deployments the caller may not read are left out without error.
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            for (D d : listUnsafe()) {
                if (mayRead(d, authCtx)) ret.add(lightStatus(d));
            }
        }
        return ret;
    }

    public DeploymentLightStatus getLightStatusMandatoryUnsafe_NT_Check(String deploymentId, AuthCtx authCtx) throws IOException, DKUSecurityException {
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            return lightStatus(getSettingsMandatoryUnsafe_Check(deploymentId, authCtx));
        }
    }

    /**
     * Checks the deploy permissions, then records the new deployment; runs in the thread's write
     * transaction. Answers its id.
     */
    public String create_Check(AuthCtx authCtx, D d) throws DKUSecurityException {
        // For example 'prod-eu_2' passes, while 'prod eu', 'a/b' or a blank id are refused. The
        // pattern also keeps ids free of slashes for path().
        if (StringUtils.isBlank(d.id) || !d.id.matches("[A-Za-z0-9_-]+")) throw ErrorContext.iaef("Invalid deployment id: %s", d.id);
        // create never overwrites an existing deployment; a duplicate id fails before any
        // permission check.
        if (getOrNullUnsafe(d.id) != null) throw ErrorContext.iaef("Deployment %s already exists", d.id);
        checkDeployPermissions(d.infraId, d.getPublishedItemId(), authCtx);
        // Every deployed version must exist in the published item. An empty list of versions
        // passes.
        for (String v : d.getDeployedVersions()) checkPackageExists(d.getPublishedItemId(), v);
        // The creation fields are set here, replacing whatever the caller sent.
        d.createdOn = System.currentTimeMillis();
        d.createdBy = authCtx.getAssociatedDSSUserOrIdentifier();
        saveUnsafe(d);
        return d.id;
    }

    /** Saves the deployment's settings; its infra and published item may not change. */
    public void save_Check(D d, AuthCtx authCtx, boolean creation) throws DKUSecurityException {
        // Checks are made against the stored copy: it must exist, be readable, and the caller must
        // deploy on its stored infra and item rather than the ones sent.
        D existing = getSettingsMandatoryUnsafe_Check(d.id, authCtx);
        checkDeployPermissions(existing.infraId, existing.getPublishedItemId(), authCtx);
        // A request with a null infraId fails this comparison rather than clearing the infra.
        if (!existing.infraId.equals(d.infraId)) throw ErrorContext.iaef("Cannot change the infra of deployment %s", d.id);
        if (!existing.getPublishedItemId().equals(d.getPublishedItemId())) {
            throw ErrorContext.iaef("Cannot change the published item of deployment %s", d.id);
        }
        for (String v : d.getDeployedVersions()) checkPackageExists(d.getPublishedItemId(), v);
        // The creation fields are carried over from the stored copy, so a save can never rewrite
        // them.
        d.createdOn = existing.createdOn;
        d.createdBy = existing.createdBy;
        saveUnsafe(d);
    }

    public DeploymentDeletionReport delete_NT_Check(String deploymentType, String deploymentId, AuthCtx authCtx, boolean ignorePreDeleteErrors)
            throws Exception {
        D d;
        I infra;
        // Permission and lookup run in a short read transaction that closes before the possibly
        // slow undeploy. checkDeployPermissions has already thrown if the deployment is missing,
        // so d is set after this block.
        try (Transaction t = transactionService.beginRead()) {
            checkDeployPermissions(deploymentId, authCtx);
            d = getOrNullUnsafe(deploymentId);
            // A deleted infra gives null here, so the deployment can still be deleted without
            // undeploying.
            infra = getInfrasDAO().getOrNullUnsafe(d.infraId);
        }
        DeploymentDeletionReport report = new DeploymentDeletionReport();
        report.deploymentId = deploymentId;
        // When undeploy fails, the report is answered with the error and the file is kept, unless
        // ignorePreDeleteErrors is set. In that case deletion goes on and the error stays in the
        // returned report.
        try {
            if (infra != null) undeploy_NT(d, infra, authCtx);
        } catch (Exception e) {
            logger.warn("Could not remove deployment " + deploymentId + " from its infra", e);
            report.errors.add("Could not remove the deployment from infra " + d.infraId + ": " + e.getMessage());
            if (!ignorePreDeleteErrors) return report;
        }
        // The delete is committed in a fresh write transaction as the logged-in user.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            t.delete(path(deploymentId));
            t.commitV("Deleted %s deployment: %s", deploymentType, deploymentId);
        }
        // The history is removed only after the commit; if the commit throws, the history stays.
        deploymentActionsService.deleteHistory(getDeployerFolder(), deploymentId);
        return report;
    }

    /**
     * Starts updating the deployment onto its infra, as it is now; the report ends in the update
     * history. The caller must deploy on it.
     */
    protected <R extends DeploymentReport> FutureResponse<R> startUpdate_NT_Check(AuthCtx authCtx, String deploymentId, R report,
                                                                                   TypeToken<FutureResponse<R>> type) throws Exception {
        D d;
        I infra;
        // Checks and reads happen in a read transaction on the calling thread. Unlike delete, a
        // missing infra throws here before any background work starts.
        try (Transaction t = transactionService.beginRead()) {
            checkDeployPermissions(deploymentId, authCtx);
            d = getOrNullUnsafe(deploymentId);
            infra = getInfrasDAO().getMandatoryUnsafe(d.infraId);
        }
        String deployerFolder = getDeployerFolder();
        // The task deploys the copies of the deployment and infra read above, so settings saved
        // after this call do not change what this update deploys. The returned FutureResponse lets
        // the caller follow the task.
        return futureService.runFuture(new SimpleFutureThread<R>(authCtx) {
            @Override
            protected R compute() throws Exception {
                report.deploymentId = d.id;
                report.startTime = System.currentTimeMillis();
                // A deploy failure never escapes compute. It becomes a fatal message, so the
                // update is still recorded, with the failure in its report.
                try {
                    deploy_NT(d, infra, authCtx, report);
                } catch (Exception e) {
                    logger.warn("Update of deployment " + d.id + " failed", e);
                    // String.valueOf turns a null exception message into the text "null" instead
                    // of passing null.
                    report.withFatal(DeployerCodes.ERR_DEPLOYER_DEPLOYMENT_FAILED, String.valueOf(e.getMessage()));
                }
                report.endTime = System.currentTimeMillis();
                // The update is recorded whether deploy succeeded or not. If recording throws, the
                // task fails even though the deployment already ran.
                deploymentActionsService.recordUpdate(deployerFolder, d, authCtx.getAssociatedDSSUserOrIdentifier(), report);
                return report;
            }

            @Override
            public FuturePayload getPayload() {
                return FuturePayload.newSimple("deployment-update", "Update deployment " + d.id);
            }
        }, 0, type);
    }

    public List<DeploymentUpdate.Head> listDeploymentUpdateHeads_Check_NT(String deploymentId, AuthCtx authCtx) throws Exception {
        // The history is kept in files, not in the transaction store, so it is read only after the
        // read check below has passed.
        checkRead_NT(deploymentId, authCtx);
        return deploymentActionsService.listHeads(getDeployerFolder(), deploymentId);
    }

    public FullDeploymentUpdate getDeploymentUpdate_Check_NT(String deploymentId, String timestamp, AuthCtx authCtx) throws Exception {
        checkRead_NT(deploymentId, authCtx);
        // Answers null for an unknown timestamp, or one that is not all digits.
        return deploymentActionsService.getOrNull(getDeployerFolder(), deploymentId, timestamp);
    }

    public DeploymentUpdate getLastDeploymentUpdate_Check_NT(String deploymentId, AuthCtx authCtx) throws Exception {
        checkRead_NT(deploymentId, authCtx);
        return deploymentActionsService.getLastOrNull(getDeployerFolder(), deploymentId);
    }

    private void checkRead_NT(String deploymentId, AuthCtx authCtx) throws DKUSecurityException {
        // Only proves that the deployment exists and is readable; the settings it reads are thrown
        // away.
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            getSettingsMandatoryUnsafe_Check(deploymentId, authCtx);
        }
    }

    /**
     * What Govern says of the packages of the published item, by the infra's policy: nothing with
     * NO_CHECK or with the Govern integration off; for each package Govern does not know, a warning
     * (WARN) or an error (PREVENT).
     */
    public InfoMessage.InfoMessages getGovernanceMessages_NT(AbstractInfraBasicInfo infraBasicInfo, String publishedItemId, List<String> packageIds)
            throws Exception {
        InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();
        // A null or NO_CHECK policy, or a disabled Govern integration, answers an empty set of
        // messages without calling Govern.
        if (infraBasicInfo.governCheckPolicy == null || infraBasicInfo.governCheckPolicy == AbstractDeploymentInfra.GovernCheckPolicy.NO_CHECK
                || !GovernIntegrationService.enabledWithSanityChecksIfEnabled()) {
            return ret;
        }
        // A null answer counts as Govern knowing no package, so every package then gets a message.
        // For example, with policy WARN, packages [v1, v2] and Govern knowing only v1, one warning
        // is given, for v2.
        List<String> governed = governIntegrationService.getGovernedPackagesOrNull_NT(publishedItemId);
        for (String packageId : packageIds) {
            if (governed != null && governed.contains(packageId)) continue;
            String msg = String.format("%s of %s is not known to Govern", packageId, publishedItemId);
            if (infraBasicInfo.governCheckPolicy == AbstractDeploymentInfra.GovernCheckPolicy.PREVENT) {
                ret.withFatal(DeployerCodes.ERR_DEPLOYER_INVALID_GOVERNANCE_STATUS, msg);
            } else {
                ret.withWarning(DeployerCodes.WARN_DEPLOYER_GOVERNANCE_STATUS, msg);
            }
        }
        return ret;
    }

    /** Fails when Govern refuses the packages, or warns and warnings are not ignored. */
    public void doGovernanceCheck_NT(AbstractInfraBasicInfo infraBasicInfo, String publishedItemId, List<String> packageIds, boolean ignoreWarnings)
            throws Exception {
        InfoMessage.InfoMessages messages = getGovernanceMessages_NT(infraBasicInfo, publishedItemId, packageIds);
        // With ignoreWarnings set, a WARN policy never blocks, while a PREVENT policy's fatal
        // messages still do. The thrown exception carries the text of all the messages.
        if (messages.error || (messages.warning && !ignoreWarnings)) {
            throw new CodedException(DeployerCodes.ERR_DEPLOYER_INVALID_GOVERNANCE_STATUS, messages.report());
        }
    }
}
