package com.daltetra.dip.connections;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.daltetra.dip.exceptions.APIIllegalArgumentException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.connections.ConnectionCodes;
import com.daltetra.dip.utils.JSON;

/**
 * A connection to where data lives (a database, a folder, ...), stored in {@code config/connections.json}.
 * In JSON, the {@code type} field tells the kind of connection, and {@code params} its settings.
 */
public abstract class DSSConnection {
    /** The kinds of connections, by their {@code type}. */
    static final Map<String, Class<? extends DSSConnection>> TYPES = Map.of(
            PostgreSQLConnection.TYPE, PostgreSQLConnection.class,
            MariaDBConnection.TYPE, MariaDBConnection.class,
            FilesystemConnection.TYPE, FilesystemConnection.class,
            HDFSConnection.TYPE, HDFSConnection.class,
            ElasticSearchConnection.TYPE, ElasticSearchConnection.class,
            IcebergConnection.TYPE, IcebergConnection.class,
            KafkaConnection.TYPE, KafkaConnection.class);

    private static boolean registered;

    /** Teaches {@link JSON} the JSON form of connections (by their {@code type}); done once, when the store starts. */
    public static synchronized void registerJSON() {
        if (registered) return;
        registered = true;
        JSON.registerPolymorphic(DSSConnection.class, TYPES,
                message -> new APIIllegalArgumentException(ConnectionCodes.ERR_CONNECTION_API_BAD_CONFIG, message));
    }

    public enum UsableBy { ALL, ALLOWED }

    public String name;
    public String type;
    /** The user who made the connection; the owner may use it, and save and test it without being admin. */
    public String owner;
    /** Everyone may use the connection, or only the members of {@link #allowedGroups}. */
    public UsableBy usableBy = UsableBy.ALL;
    public List<String> allowedGroups = new ArrayList<>();

    protected DSSConnection(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /** Whether the caller may use the connection: admins, its owner, and whom {@link #usableBy} lets in. */
    public boolean isUsableBy(AuthCtx authCtx) {
        if (authCtx == null) return false;
        if (authCtx.isAdmin() || usableBy == UsableBy.ALL) return true;
        if (owner != null && owner.equals(authCtx.getAssociatedDSSUser())) return true;
        return allowedGroups != null && allowedGroups.stream().anyMatch(authCtx.getGroups()::contains);
    }

    /** Checks the settings of the kind of connection before they are saved; throws IllegalArgumentException. */
    public abstract void validate();

    /** Whether the caller may use the connection as it is, with no credentials of their own: the same as {@link #isUsableBy}, no connection here holding per-user credentials. */
    public boolean isFreelyUsableBy(AuthCtx authCtx) {
        return isUsableBy(authCtx);
    }
}
