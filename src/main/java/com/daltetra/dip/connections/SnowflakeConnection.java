/*
 * Defines a Snowflake connection type that exists as a DSSConnection but can never pass
 * validation: validate always throws IllegalArgumentException, whatever the settings hold.
 */
package com.daltetra.dip.connections;

/**
 * A connection to a Snowflake warehouse. No driver for it is part of this program, so none is stored as a
 * connection type: what asks for one is told the connection is not a Snowflake connection.
 */
public class SnowflakeConnection extends DSSConnection {
    public static final String TYPE = "Snowflake";

    public SnowflakeConnection() {
        super(TYPE);
    }

    @Override
    public void validate() {
        throw new IllegalArgumentException("Snowflake connections are not supported here");
    }
}
