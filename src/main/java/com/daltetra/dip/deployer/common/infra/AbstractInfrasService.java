/*
 * Checks access to a deployer's infras and stores them through DeploymentInfrasDAO in the thread's
 * transaction. Reading needs infra.mayRead, saving needs infra.mayAdmin, and creation is kept to
 * global admins. Every create or save runs the subclass's validate before writing. Light statuses
 * and deletion scan all deployments of the deployments service to find the ones on an infra, and
 * writes go into the thread's write transaction, which the caller must commit.
 */
package com.daltetra.dip.deployer.common.infra;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

import com.daltetra.dip.deployer.common.datamodel.actual.AbstractInfraBasicInfo;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractPublishedItemBasicInfo;
import com.daltetra.dip.deployer.common.datamodel.actual.InfraLightStatus;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeployment;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.deployer.common.deployments.AbstractDeploymentsService;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.ErrorContext;

/**
 * The infras of a deployer: listing, reading, creating, saving and deleting them, with their
 * permissions (admins and infra owners administer them, permission items grant read, deploy, admin).
 */
public abstract class AbstractInfrasService<D extends AbstractDeployment, P extends AbstractPublishedItemBasicInfo, I extends AbstractDeploymentInfra> {
    protected abstract DeploymentInfrasDAO<I> getDAO();

    protected abstract AbstractDeploymentsService<D, P, I> getDeploymentsService();

    /** Checks the type-specific settings of the infra, before it is created or saved. */
    protected abstract void validate(I infra);

    public static boolean hasReadPermission(AbstractDeploymentInfra infra, AuthCtx authCtx) {
        return infra.mayRead(authCtx);
    }

    public I getSettingsMandatoryUnsafe_CheckRead(String infraId, AuthCtx authCtx) throws DKUSecurityException {
        // A missing infra throws NotFoundException before any permission is checked.
        I infra = getDAO().getMandatoryUnsafe(infraId);
        if (!infra.mayRead(authCtx)) throw new DKUSecurityException("Action forbidden, you may not read infra " + infraId);
        return infra;
    }

    public I getSettingsMandatoryUnsafe_CheckAdmin(String infraId, AuthCtx authCtx) throws DKUSecurityException {
        I infra = getDAO().getMandatoryUnsafe(infraId);
        if (!infra.mayAdmin(authCtx)) throw new DKUSecurityException("Action forbidden, you may not administer infra " + infraId);
        return infra;
    }

    public I getSettingsMandatoryUnsafe_CheckAdminAndHooks(String infraId, AuthCtx authCtx) throws DKUSecurityException {
        // Applies the same checks as getSettingsMandatoryUnsafe_CheckAdmin.
        return getSettingsMandatoryUnsafe_CheckAdmin(infraId, authCtx);
    }

    public InfraLightStatus getLightStatusUnsafe_Check(String infraId, AuthCtx authCtx) throws DKUSecurityException {
        return lightStatus(getSettingsMandatoryUnsafe_CheckRead(infraId, authCtx), authCtx);
    }

    /**
     * isAdmin tells whether this caller may administer this infra, not whether they are a global
     * admin.
     */
    private InfraLightStatus lightStatus(I infra, AuthCtx authCtx) {
        InfraLightStatus ret = new InfraLightStatus();
        ret.infraBasicInfo = AbstractInfraBasicInfo.of(infra);
        ret.isAdmin = infra.mayAdmin(authCtx);
        // Every deployment is read for each infra, so listLightStatusUnsafe_Check reads all
        // deployments once per readable infra.
        for (D d : getDeploymentsService().listUnsafe()) {
            if (infra.id.equals(d.infraId)) ret.deployments.add(d.id);
        }
        return ret;
    }

    public List<InfraLightStatus> listLightStatusUnsafe_Check(AuthCtx authCtx) {
        List<InfraLightStatus> ret = new ArrayList<>();
        for (I infra : getDAO().listUnsafe()) {
            if (infra.mayRead(authCtx)) ret.add(lightStatus(infra, authCtx));
        }
        return ret;
    }

    public void create_Check(I infra, AuthCtx authCtx) throws DKUSecurityException {
        // Checks run in order: global admin, id pattern (for example 'prod_eu' passes, 'a/b'
        // fails), non-blank stage, no existing infra, then the subclass's validate; nothing is
        // written until all have passed.
        if (!authCtx.isAdmin()) throw new DKUSecurityException("Action forbidden, only administrators create infras");
        if (StringUtils.isBlank(infra.id) || !infra.id.matches("[A-Za-z0-9_-]+")) {
            throw ErrorContext.iaef("Invalid infra id: %s", infra.id);
        }
        if (StringUtils.isBlank(infra.stage)) throw ErrorContext.iae("The infra has no stage");
        if (getDAO().getOrNullUnsafe(infra.id) != null) throw ErrorContext.iaef("Infra %s already exists", infra.id);
        validate(infra);
        getDAO().save(infra);
    }

    public void save_Check(I infra, AuthCtx authCtx, boolean creation) throws DKUSecurityException {
        // The infra must already exist and the caller must administer it; its type can never
        // change through a save.
        I existing = getSettingsMandatoryUnsafe_CheckAdmin(infra.id, authCtx);
        if (!existing.type.equals(infra.type)) throw ErrorContext.iaef("Cannot change the type of infra %s", infra.id);
        validate(infra);
        getDAO().save(infra);
    }

    /** Deletes the infra; fails while deployments use it. */
    public void delete(AbstractDeploymentInfra infra) {
        // The first deployment found on this infra stops the deletion before anything is written.
        for (D d : getDeploymentsService().listUnsafe()) {
            if (infra.id.equals(d.infraId)) throw ErrorContext.iaef("Infra %s is used by deployment %s", infra.id, d.id);
        }
        getDAO().delete(infra.id);
    }
}
