/*
 * An infra's basic info, the deployments listed against it, and whether the caller is an admin.
 */
package com.daltetra.dip.deployer.common.datamodel.actual;

import java.util.ArrayList;
import java.util.List;

/**
 * An infra at a glance, with the deployments onto it.
 */
public class InfraLightStatus {
    public AbstractInfraBasicInfo infraBasicInfo;
    public List<String> deployments = new ArrayList<>();
    public boolean isAdmin;
}
