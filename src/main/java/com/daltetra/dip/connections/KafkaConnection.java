/*
 * Settings of a Kafka connection, its bootstrap servers and extra client properties, which
 * getClientProperties merges into one Properties object for clients. As a StreamingConnection it
 * reports kafka as the type of its endpoints.
 */
package com.daltetra.dip.connections;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

import com.daltetra.dip.utils.ErrorContext;

/**
 * A connection to a Kafka cluster, by its bootstrap servers; its endpoints are topics.
 */
public class KafkaConnection extends DSSConnection implements StreamingConnection {
    static final String TYPE = "Kafka";

    public static class KafkaParams {
        /** For example {@code host1:9092,host2:9092}. */
        public String bootstrapServers;
        /** More Kafka client properties (security, timeouts...), given as they are to the clients. */
        public Map<String, String> properties = new LinkedHashMap<>();
    }

    public KafkaParams params = new KafkaParams();

    public KafkaConnection() {
        super(TYPE);
    }

    @Override
    public void validate() {
        // Only presence is checked, not the host:port list format.
        if (params == null || StringUtils.isBlank(params.bootstrapServers)) throw ErrorContext.iae("Missing 'params.bootstrapServers'");
    }

    @Override
    public String getStreamingEndpointType() {
        return "kafka";
    }

    /** The properties of a Kafka client of the connection. */
    public Properties getClientProperties() {
        Properties props = new Properties();
        // Extra properties go in first, so the bootstrap.servers set next always wins over one
        // given among them.
        if (params.properties != null) props.putAll(params.properties);
        // Properties refuses null values, so a null bootstrapServers throws NullPointerException
        // here; validate first.
        props.setProperty("bootstrap.servers", params.bootstrapServers);
        return props;
    }
}
