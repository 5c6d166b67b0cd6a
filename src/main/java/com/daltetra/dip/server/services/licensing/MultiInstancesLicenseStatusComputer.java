/*
 * Combines the users lists of several instances into one global licence count and one count per
 * instance, both computed by LimitsStatusComputer.compute. The input is checked in full before any
 * count is made, so a bad entry fails the whole call with IllegalArgumentException.
 */
package com.daltetra.dip.server.services.licensing;

import com.daltetra.dip.dao.UsersDAO;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * The licensing status of several instances that share one licence, from the users list of each.
 */
public class MultiInstancesLicenseStatusComputer {
    /** The users list of each instance. */
    public static class LicenseUsageComputeQuery {
        public List<InstanceUsers> instances = new ArrayList<>();
    }

    public static class InstanceUsers {
        public String instanceId;
        public List<UsersDAO.User> users = new ArrayList<>();
    }

    public static class GlobalLicensingStatus {
        /** All the instances together: a login on several instances counts once. */
        public LimitsStatusComputer.LicenseLimitsStatus global;
        public Map<String, LimitsStatusComputer.LicenseLimitsStatus> perInstance = new LinkedHashMap<>();
    }

    public GlobalLicensingStatus compute(LicenseUsageComputeQuery query) {
        if (query == null || query.instances == null) throw new IllegalArgumentException("No instances users lists given");
        Map<String, List<UsersDAO.User>> byInstance = new LinkedHashMap<>();
        List<UsersDAO.User> all = new ArrayList<>();
        for (InstanceUsers i : query.instances) {
            if (StringUtils.isBlank(i.instanceId)) throw new IllegalArgumentException("An instance users list has no instanceId");
            // A null users list counts as empty, and entries with the same instanceId are merged
            // into one list.
            List<UsersDAO.User> users = i.users == null ? List.of() : i.users;
            byInstance.computeIfAbsent(i.instanceId, k -> new ArrayList<>()).addAll(users);
            all.addAll(users);
        }
        GlobalLicensingStatus ret = new GlobalLicensingStatus();
        // The global count runs over all lists together, so a login on two instances counts once.
        // Example: A with alice and B with alice and bob give global 2, A 1 and B 2.
        ret.global = LimitsStatusComputer.compute(all);
        // perInstance follows the order in which instance ids first appeared in the query.
        byInstance.forEach((id, users) -> ret.perInstance.put(id, LimitsStatusComputer.compute(users)));
        return ret;
    }
}
