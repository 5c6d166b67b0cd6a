/*
 * Declares the JSON-RPC transport for the A2A server, returning the protocol's string form and
 * reporting it as always available.
 */
package com.daltetra.dip.server.a2a;

import com.daltetra.dss.shadeliba2a.io.a2a.server.TransportMetadata;
import com.daltetra.dss.shadeliba2a.io.a2a.spec.TransportProtocol;

public class A2AJsonRpcTransportMetadata implements TransportMetadata {

    @Override
    public String getTransportProtocol() {
        return TransportProtocol.JSONRPC.asString();
    }

    @Override
    public boolean isAvailable() {
        return true;
    }
}
