/*
 * Lists the kinds of work by which ContainerExecRuntimeConfig.workloadTypes and
 * getAllowedContainerNames filter container configs.
 */
package com.daltetra.dip.containers.exec;

/**
 * The kinds of work a container-exec config may run.
 */
public enum WorkloadType {
    USER_CODE, VISUAL_ML, CODE_STUDIO, WEBAPP
}
