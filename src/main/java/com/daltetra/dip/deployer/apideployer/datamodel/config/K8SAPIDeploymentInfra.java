/*
 * Settings of a Kubernetes API infra. deployOnK8S, undeployFromK8S and isRunningOnK8S pass
 * kubeconfigPath to every kubectl call and work in namespace; a null apiNodeImage makes pods use
 * dip-apinode.
 */
package com.daltetra.dip.deployer.apideployer.datamodel.config;

/**
 * A Kubernetes cluster, reached with kubectl, on which the deployer runs the API nodes of each
 * deployment itself (one deployment and service object per deployment, in the namespace).
 */
public class K8SAPIDeploymentInfra extends AbstractAPIDockerDeploymentInfra {
    public String kubeconfigPath;
    public String namespace = "default";
    /** The image the API node pods run. */
    public String apiNodeImage;

    public K8SAPIDeploymentInfra() {
        // The no-argument form sets only type, to the K8S name; the other passes InfraType.K8S and
        // the fields to the base.
        this.type = InfraType.K8S.name();
    }

    public K8SAPIDeploymentInfra(String id, String stage, String owner, GovernCheckPolicy governCheckPolicy) {
        super(InfraType.K8S, id, stage, owner, governCheckPolicy);
    }
}
