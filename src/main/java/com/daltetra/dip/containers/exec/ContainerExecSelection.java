/*
 * Records how a computation chooses a container, with INHERIT by default; containerConf holds the
 * name of a container config.
 */
package com.daltetra.dip.containers.exec;

/**
 * Whether a computation runs in a container: as its project says, locally, or in the named container config.
 */
public class ContainerExecSelection {
    public enum ContainerExecMode { INHERIT, NONE, EXPLICIT_CONTAINER }

    public ContainerExecMode containerMode = ContainerExecMode.INHERIT;
    public String containerConf;
}
