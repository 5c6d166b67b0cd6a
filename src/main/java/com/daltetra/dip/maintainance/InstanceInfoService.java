/*
 * Assembles identity and location details of the running node into one bean, read from the
 * application's global settings on each call.
 */
package com.daltetra.dip.maintainance;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;

import org.springframework.stereotype.Service;

/**
 * What identifies this instance; administrators also see where it keeps its files.
 */
@Service
public class InstanceInfoService {
    public static class InstanceInfo {
        public String nodeId;
        public String nodeType;
        public String installId;
        public String studioExternalUrl;
        /** Only for administrators. */
        public String dataDirectory;
        public String installDirectory;
    }

    public InstanceInfo get(boolean isAdmin) {
        InstanceInfo ret = new InstanceInfo();
        ret.nodeId = DKUApp.getNodeId();
        ret.nodeType = ApplicationConfigurator.getNodeType().name();
        ret.installId = DKUApp.getInstallId();
        // Read from the general settings on every call, not cached here.
        ret.studioExternalUrl = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().studioExternalUrl;
        // For non-administrators both directory fields stay null.
        if (isAdmin) {
            ret.dataDirectory = DKUApp.getBaseFolder();
            ret.installDirectory = ApplicationConfigurator.getInstallFolder();
        }
        return ret;
    }
}
