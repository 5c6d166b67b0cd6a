/*
 * Finds a free TCP port by binding a server socket to port 0, letting the system pick, then
 * closing it.
 */
package com.daltetra.dip.util;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * Network helpers.
 */
public class DKUNetUtils {
    /** A TCP port free on this machine now. */
    public static int findUnusedPort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            s.setReuseAddress(true);
            // The port is released when the socket closes, so another process may take it before
            // the caller binds it.
            return s.getLocalPort();
        }
    }
}
