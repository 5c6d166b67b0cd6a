/*
 * Holds who may use a business app or make instances of it, as per-user or per-group items plus
 * one default for everyone. Every grant is checked through Permission.grants, where create also
 * counts as use.
 */
package com.daltetra.dip.businessapps.model;

import java.util.ArrayList;
import java.util.List;

import com.daltetra.dip.businessapps.BusinessAppsService.BusinessAppPrivilegeType;

/**
 * The instance's settings of a business app: who may use it and make instances of it.
 */
public class BusinessAppSettings {
    public List<PermissionItem> permissions = new ArrayList<>();
    /** What every user may do; null for nothing. */
    public Permission defaultPermission;

    public static class Permission {
        public boolean use;
        public boolean create;

        /** Making instances implies using the app. */
        public boolean grants(BusinessAppPrivilegeType type) {
            // Any type other than USE is decided by create alone; e.g. use=true, create=false
            // grants USE but not CREATE, and use=false, create=true grants both.
            return type == BusinessAppPrivilegeType.USE ? use || create : create;
        }
    }

    public static class PermissionItem extends Permission {
        public String user;
        public String group;
    }
}
