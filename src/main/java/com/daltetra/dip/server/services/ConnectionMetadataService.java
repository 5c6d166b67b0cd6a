/*
 * Gives access to each connection's metadata through ConnectionMetadataDAO. get, getAll and save
 * pass straight through, while saveMessages reads each entry, replaces only its messages and
 * writes it back.
 */
package com.daltetra.dip.server.services;

import java.io.IOException;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.dao.ConnectionMetadataDAO;
import com.daltetra.dip.dao.ConnectionMetadataDAO.ConnectionMetadata;

/**
 * Reads and records the external-catalog metadata of connections (last index date and duration,
 * messages of the last scan and index).
 */
@Service
public class ConnectionMetadataService {
    @Autowired private ConnectionMetadataDAO connectionMetadataDAO;

    public ConnectionMetadata getConnectionMetadata(String connectionName) throws IOException {
        return connectionMetadataDAO.get(connectionName);
    }

    public Map<String, ConnectionMetadata> getAllConnectionsMetadata() throws IOException {
        return connectionMetadataDAO.getAll();
    }

    public void save(ConnectionMetadata metadata) throws IOException {
        connectionMetadataDAO.save(metadata);
    }

    /** Sets the messages of each connection, making its metadata if it has none. */
    public synchronized void saveMessages(Map<String, InfoMessages> messagesPerConnection) throws IOException {
        for (Map.Entry<String, InfoMessages> e : messagesPerConnection.entrySet()) {
            ConnectionMetadata cm = connectionMetadataDAO.get(e.getKey());
            if (cm == null) {
                // New metadata gets only the connection name and, below, the messages; all its
                // other fields keep their defaults.
                cm = new ConnectionMetadata();
                cm.dssConnectionName = e.getKey();
            }
            cm.messages = e.getValue();
            // Each connection is saved on its own, so an IOException stops the loop with the
            // earlier connections already saved.
            connectionMetadataDAO.save(cm);
        }
    }
}
