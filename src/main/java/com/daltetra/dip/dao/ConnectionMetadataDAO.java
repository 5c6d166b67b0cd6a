/*
 * Keeps the outcome of each connection's last catalog indexing in one JSON file, keyed by
 * connection name. The file is read whole on each call and rewritten whole on each save. Every
 * method synchronizes on this service, so a save's read-modify-write is not interleaved with other
 * calls on it within this process.
 */
package com.daltetra.dip.dao;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.TreeMap;

import org.springframework.stereotype.Service;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.utils.JSON;
import com.google.gson.reflect.TypeToken;

/**
 * What the scans and indexings of connections for the external catalog left: per connection, kept in
 * {@code data-catalog/connections-metadata.json} of the data directory.
 */
@Service
public class ConnectionMetadataDAO {
    public enum ConnectionProcessingStep { SCAN, INDEX }

    public static class ConnectionMetadata {
        public String dssConnectionName;
        public long lastIndexDate;
        public long lastIndexDuration;
        public InfoMessages messages;
    }

    /** The stored metadata with the state of a job running on the connection, if any. */
    public static class ConnectionMetadataWithState extends ConnectionMetadata {
        public String currentJobId;
        public ConnectionProcessingStep processingStep;
    }

    private File file() {
        return new File(DKUApp.getBaseFolderF(), "data-catalog/connections-metadata.json");
    }

    public synchronized Map<String, ConnectionMetadata> getAll() throws IOException {
        File f = file();
        // No file yet gives an empty map, as does a file that parses to null.
        if (!f.isFile()) return new TreeMap<>();
        // Parsing into a TreeMap keeps connections sorted by name, which is also the order they
        // are written back in.
        Map<String, ConnectionMetadata> ret = JSON.parse(Files.readString(f.toPath(), StandardCharsets.UTF_8),
                new TypeToken<TreeMap<String, ConnectionMetadata>>() {});
        return ret == null ? new TreeMap<>() : ret;
    }

    public synchronized ConnectionMetadata get(String connectionName) throws IOException {
        // Parses the whole file for one entry; null when the connection has none.
        return getAll().get(connectionName);
    }

    public synchronized void save(ConnectionMetadata metadata) throws IOException {
        Map<String, ConnectionMetadata> all = getAll();
        // Replaces any earlier entry of the same connection; a null name cannot be a TreeMap key
        // and throws.
        all.put(metadata.dssConnectionName, metadata);
        File f = file();
        f.getParentFile().mkdirs();
        // Writing to a .tmp sibling first leaves the previous file intact if the write fails; the
        // move then replaces it.
        File tmp = new File(f.getPath() + ".tmp");
        Files.writeString(tmp.toPath(), JSON.pretty(all), StandardCharsets.UTF_8);
        Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
