package com.daltetra.dip.dao;

import org.springframework.stereotype.Service;

import com.daltetra.dip.transactions.TransactionContext;

/**
 * The streaming endpoints of projects, stored as {@code config/projects/<KEY>/streaming-endpoints/<id>.json}.
 */
@Service
public class StreamingEndpointsDAO {
    public boolean exists(String projectKey, String id) {
        return id != null && !id.contains("/") && TransactionContext.retrieve().exists("projects/" + projectKey + "/streaming-endpoints/" + id + ".json");
    }
}
