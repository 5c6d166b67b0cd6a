/*
 * Holds one flag telling whether the caller may read an infra, set once by the constructor.
 */
package com.daltetra.dip.deployer.common.datamodel.config;

public class CheckInfraReadPermissionResponse {
    public boolean hasReadPermission;

    public CheckInfraReadPermissionResponse(boolean hasReadPermission) {
        this.hasReadPermission = hasReadPermission;
    }
}
