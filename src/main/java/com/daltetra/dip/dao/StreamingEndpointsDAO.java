/*
 * Plugs streaming endpoints into the per-project object store: the constructor's folder name is
 * hyphenated, as the stored path shows, and locate and getLoc tie an endpoint's projectKey and id
 * fields to an AnyLoc.
 */
package com.daltetra.dip.dao;

import org.springframework.stereotype.Service;

import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.util.AnyLoc;

/**
 * The streaming endpoints of projects, stored as {@code config/projects/<KEY>/streaming-endpoints/<id>.json}.
 */
@Service
public class StreamingEndpointsDAO extends ProjectObjectsDAO<StreamingEndpoint> {
    public StreamingEndpointsDAO() {
        super("streaming-endpoints", "Streaming endpoint", StreamingEndpoint.class);
    }

    @Override
    protected void locate(StreamingEndpoint se, String projectKey, String id) {
        se.projectKey = projectKey;
        se.id = id;
    }

    @Override
    protected AnyLoc getLoc(StreamingEndpoint se) {
        return new AnyLoc(se.projectKey, se.id);
    }
}
