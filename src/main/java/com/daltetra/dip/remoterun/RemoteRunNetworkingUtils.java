/*
 * Static getters for the address that other processes use to call back: the protocol, the host and
 * the port, each read from the application params on every call, with a fallback.
 */
package com.daltetra.dip.remoterun;

import com.daltetra.dip.DKUApp;

/**
 * How processes and clients elsewhere reach this backend: its protocol, host and port, from the
 * settings in {@code config/dip.properties}.
 */
public class RemoteRunNetworkingUtils {
    /** The backend serves plain HTTP. */
    public static String getBaseProtocol() {
        return "http";
    }

    /** {@code dku.remoterun.backendHost}, {@code localhost} by default. */
    public static String getBackendHost() {
        return DKUApp.getParams().getStringParam("dku.remoterun.backendHost", "localhost");
    }

    /**
     * Uses dku.backend.port, or 11200 when the setting is absent.
     */
    public static int getBasePort() {
        return DKUApp.getParams().getIntParam("dku.backend.port", 11200);
    }
}
