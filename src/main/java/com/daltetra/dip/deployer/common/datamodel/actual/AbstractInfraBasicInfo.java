/*
 * Snapshots an infra's id, type, stage, owner and Govern policy for display. of() picks the
 * subclass by the infra's type string. K8S infras become fully managed. Every other type,
 * including an unset one, becomes self-managed. The subclasses add no fields, so the split shows
 * only in which class is serialized.
 */
package com.daltetra.dip.deployer.common.datamodel.actual;

import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeploymentInfra;

/**
 * What a deployer knows of an infra at a glance.
 */
public abstract class AbstractInfraBasicInfo {
    public String id;
    public String type;
    public String stage;
    public String owner;
    public AbstractDeploymentInfra.GovernCheckPolicy governCheckPolicy;

    /**
     * Copies the values at construction; later changes to the infra are not reflected.
     */
    protected AbstractInfraBasicInfo(AbstractDeploymentInfra infra) {
        this.id = infra.id;
        this.type = infra.type;
        this.stage = infra.stage;
        this.owner = infra.owner;
        this.governCheckPolicy = infra.governCheckPolicy;
    }

    public static AbstractInfraBasicInfo of(AbstractDeploymentInfra infra) {
        // Comparing from the constant side means a null type is not a failure and falls to the
        // self-managed case.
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
