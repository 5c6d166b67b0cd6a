/*
 * Summary of a deployment infra that copies its id, type, stage, owner and governance policy into
 * one of two subclasses. The subclass depends on the infra type. The static block registers the
 * type-to-subclass mapping for polymorphic JSON parsing. The mapping exists only after this class
 * has been initialised.
 */
package com.daltetra.dip.deployer.common.datamodel.actual;

import java.util.Map;

import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.utils.JSON;

/**
 * What a deployer knows of an infra at a glance.
 */
public abstract class AbstractInfraBasicInfo {
    static {
        // K8S maps to the fully managed class; STATIC, AUTOMATION_NODE and MULTI_AUTOMATION_NODE
        // map to the self-managed one. Map.of would fail class initialisation if two keys were
        // equal.
        JSON.registerPolymorphic(AbstractInfraBasicInfo.class, Map.of(
                AbstractDeploymentInfra.InfraType.STATIC.name(), SelfManagedInfraBasicInfo.class,
                AbstractDeploymentInfra.InfraType.K8S.name(), FullyManagedAPIDeploymentInfraBasicInfo.class,
                AbstractDeploymentInfra.InfraType.AUTOMATION_NODE.name(), SelfManagedInfraBasicInfo.class,
                AbstractDeploymentInfra.InfraType.MULTI_AUTOMATION_NODE.name(), SelfManagedInfraBasicInfo.class), IllegalArgumentException::new);
    }

    public String id;
    public String type;
    public String stage;
    public String owner;
    public AbstractDeploymentInfra.GovernCheckPolicy governCheckPolicy;

    /**
     * Fields are copied, not linked, so later changes to the infra do not show here.
     */
    protected AbstractInfraBasicInfo(AbstractDeploymentInfra infra) {
        this.id = infra.id;
        this.type = infra.type;
        this.stage = infra.stage;
        this.owner = infra.owner;
        this.governCheckPolicy = infra.governCheckPolicy;
    }

    public static AbstractInfraBasicInfo of(AbstractDeploymentInfra infra) {
        // The same split as the JSON mapping: K8S gives the fully managed class, and any other
        // type, including null or an unlisted one, gives the self-managed class.
        if (AbstractDeploymentInfra.InfraType.K8S.name().equals(infra.type)) return new FullyManagedAPIDeploymentInfraBasicInfo(infra);
        return new SelfManagedInfraBasicInfo(infra);
    }

    /** An infra whose nodes are set up outside the deployer. */
    public static class SelfManagedInfraBasicInfo extends AbstractInfraBasicInfo {
        public SelfManagedInfraBasicInfo(AbstractDeploymentInfra infra) {
            super(infra);
        }
    }

    /** An infra on which the deployer starts the API nodes itself (Kubernetes). */
    public static class FullyManagedAPIDeploymentInfraBasicInfo extends AbstractInfraBasicInfo {
        public FullyManagedAPIDeploymentInfraBasicInfo(AbstractDeploymentInfra infra) {
            super(infra);
        }
    }
}
