/*
 * Reads the deployers' connection and read timeouts from the application parameters. The default
 * is 10000 ms to connect and 120000 ms (two minutes) to wait for answers.
 */
package com.daltetra.dip.deployer.common;

import com.daltetra.dip.DKUApp;

/**
 * Settings shared by the deployers.
 */
public class DeployerUtils {
    /** Milliseconds to connect to an infrastructure's node. */
    public static int getInfraConnectTimeout() {
        return DKUApp.getParams().getIntParam("dku.deployer.infra.connectTimeoutMs", 10000);
    }

    /** Milliseconds to wait for an answer of an infrastructure's node. */
    public static int getInfraSocketTimeout() {
        return DKUApp.getParams().getIntParam("dku.deployer.infra.socketTimeoutMs", 120000);
    }
}
