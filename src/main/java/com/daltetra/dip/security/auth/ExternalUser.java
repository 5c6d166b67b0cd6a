/*
 * Adds to the inherited user attributes a list of group names, empty by default, and a status that
 * stays null until set.
 */
package com.daltetra.dip.security.auth;

import java.util.ArrayList;
import java.util.List;

/**
 * A user found in an outside directory, with the groups of this instance it would be in and whether it
 * is already a user here.
 */
public class ExternalUser extends UserAttributes {
    public enum Status { NOT_PROVISIONED, PROVISIONED, PROVISIONED_FROM_OTHER_SOURCE }

    public List<String> groups = new ArrayList<>();
    public Status status;
}
