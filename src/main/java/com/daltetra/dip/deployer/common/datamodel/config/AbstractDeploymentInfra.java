/*
 * Base of all deployer infras. It holds identity, stage, owner, Govern policy and a list of
 * permission entries, and its type string decides the concrete class on JSON reading. The typed
 * constructor stores the enum name, so the type written matches the keys registered in the static
 * block and the value getInfraType parses back. Access checks build on one another. The owner or
 * an admin passes all three. Otherwise a matching permission entry grants read through read,
 * deploy or admin, deploy through deploy or admin, and admin only through admin.
 */
package com.daltetra.dip.deployer.common.datamodel.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.daltetra.dip.deployer.apideployer.datamodel.config.K8SAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.datamodel.config.StaticAPIDeploymentInfra;
import com.daltetra.dip.deployer.projectdeployer.datamodel.config.MultiAutomationNodeInfra;
import com.daltetra.dip.deployer.projectdeployer.datamodel.config.SingleAutomationNodeInfra;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.JSON;

/**
 * Where a deployer deploys: its id, stage, owner, permissions and how governance is checked; the
 * concrete kind is its {@code type}.
 */
public abstract class AbstractDeploymentInfra {
    public enum InfraType { STATIC, K8S, AUTOMATION_NODE, MULTI_AUTOMATION_NODE }

    /** What a deployment onto the infra does with the Govern status of what it deploys. */
    public enum GovernCheckPolicy { NO_CHECK, WARN, PREVENT }

    static {
        // Keys are the InfraType names, the same strings the typed constructor writes into type;
        // an unknown type fails with IllegalArgumentException.
        JSON.registerPolymorphic(AbstractDeploymentInfra.class, Map.of(
                InfraType.STATIC.name(), StaticAPIDeploymentInfra.class,
                InfraType.K8S.name(), K8SAPIDeploymentInfra.class,
                InfraType.AUTOMATION_NODE.name(), SingleAutomationNodeInfra.class,
                InfraType.MULTI_AUTOMATION_NODE.name(), MultiAutomationNodeInfra.class), IllegalArgumentException::new);
    }

    public String type;
    public String id;
    public String stage;
    public String owner;
    /**
     * Infras read or built without a policy leave Govern statuses unchecked.
     */
    public GovernCheckPolicy governCheckPolicy = GovernCheckPolicy.NO_CHECK;
    public List<DeployerPermissionItem> permissions = new ArrayList<>();

    /**
     * Leaves every field at its default, with type null until set.
     */
    protected AbstractDeploymentInfra() {
    }

    protected AbstractDeploymentInfra(InfraType type, String id, String stage, String owner, GovernCheckPolicy governCheckPolicy) {
        this.type = type.name();
        this.id = id;
        this.stage = stage;
        this.owner = owner;
        this.governCheckPolicy = governCheckPolicy;
    }

    public InfraType getInfraType() {
        // Throws IllegalArgumentException for a type string that is not an InfraType name, and
        // NullPointerException when type is null.
        return InfraType.valueOf(type);
    }

    public boolean isOwnerOrAdmin(AuthCtx authCtx) {
        // Ownership compares against the user associated with the context; an infra with no owner
        // grants this only to admins.
        return authCtx.isAdmin() || (owner != null && owner.equals(authCtx.getAssociatedDSSUser()));
    }

    public boolean mayRead(AuthCtx authCtx) {
        // With no permission entries, only the owner or an admin may read.
        return isOwnerOrAdmin(authCtx) || permissions.stream().anyMatch(p -> p.appliesTo(authCtx) && (p.read || p.deploy || p.admin));
    }

    public boolean mayDeploy(AuthCtx authCtx) {
        return isOwnerOrAdmin(authCtx) || permissions.stream().anyMatch(p -> p.appliesTo(authCtx) && (p.deploy || p.admin));
    }

    public boolean mayAdmin(AuthCtx authCtx) {
        return isOwnerOrAdmin(authCtx) || permissions.stream().anyMatch(p -> p.appliesTo(authCtx) && p.admin);
    }
}
