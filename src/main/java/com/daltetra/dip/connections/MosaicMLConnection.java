/*
 * Names the MosaicML kind of LLM connection; its behaviour comes from LLMServiceConnection.
 */
package com.daltetra.dip.connections;

/**
 * A connection to MosaicML, at the endpoint URL of its settings.
 */
public class MosaicMLConnection extends LLMServiceConnection {
    static final String TYPE = "MosaicML";

    public MosaicMLConnection() {
        super(TYPE);
    }
}
