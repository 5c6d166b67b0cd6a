package com.daltetra.dip.connections;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.transactions.TransactionContext;

/**
 * The connections of the instance, stored in {@code config/connections.json}; read and written in the
 * thread's transaction. Lookups for a caller refuse the connections the caller may not use.
 */
@Service
public class ConnectionsDAO {
    static final String FILE = "connections.json";

    static class ConnectionsFile {
        Map<String, DSSConnection> connections = new TreeMap<>();
    }

    public ConnectionsDAO() {
        DSSConnection.registerJSON();
    }

    private ConnectionsFile read() {
        ConnectionsFile f = TransactionContext.retrieve().readObjectUnsafe(FILE, ConnectionsFile.class);
        if (f == null) f = new ConnectionsFile();
        f.connections = new TreeMap<>(f.connections);
        f.connections.forEach((name, c) -> c.name = name);
        return f;
    }

    /** All connections by name, sorted, with no permission check. */
    public Map<String, DSSConnection> listUnsafe() {
        return read().connections;
    }

    /** The connection, or null if there is none of that name; fails if the caller may not use it. */
    public DSSConnection getConnection(AuthCtx authCtx, String name) throws DKUSecurityException {
        DSSConnection c = name == null ? null : read().connections.get(name);
        if (c != null && !c.isUsableBy(authCtx)) {
            throw new DKUSecurityException("You may not use connection " + name);
        }
        return c;
    }

    /** The connection as stored, or null if there is none of that name; no check of the caller's rights. */
    public DSSConnection getConnectionUnsafeUnexpanded(AuthCtx authCtx, String name) {
        return name == null ? null : read().connections.get(name);
    }

    /** The connection; fails with 404 if there is none of that name, 403 if the caller may not use it. */
    /** The DAO bean, for code built outside Spring. */
    public static ConnectionsDAO get() {
        return SpringUtils.getBean(ConnectionsDAO.class);
    }

    public DSSConnection getMandatoryConnection(AuthCtx authCtx, String name) throws DKUSecurityException {
        DSSConnection c = getConnection(authCtx, name);
        if (c == null) throw new NotFoundException("Connection does not exist: " + name);
        return c;
    }

    /**
     * The names, sorted, of the connections the caller may use, of the type if one is given, and which
     * can hold managed folders if asked.
     */
    public List<String> getConnectionNames(String type, AuthCtx authCtx, boolean checkAllowManagedFolders) {
        List<String> ret = new ArrayList<>();
        for (DSSConnection c : read().connections.values()) {
            if (StringUtils.isNotBlank(type) && !type.equals(c.getType())) continue;
            if (checkAllowManagedFolders && !(c instanceof FSProviderizableConnection fs && fs.allowsManagedFolders())) continue;
            if (c.isUsableBy(authCtx)) ret.add(c.name);
        }
        return ret;
    }

    /** Writes the connection under its name, in the thread's write transaction, with no check. */
    public void saveUnsafe(DSSConnection connection) {
        ConnectionsFile f = read();
        f.connections.put(connection.name, connection);
        TransactionContext.retrieveWrite().writeObject(FILE, f);
    }

    /** Removes the connection, in the thread's write transaction, with no check. */
    public void deleteUnsafe(String name) {
        ConnectionsFile f = read();
        f.connections.remove(name);
        TransactionContext.retrieveWrite().writeObject(FILE, f);
    }

    /** A connection name of the form {@code @virtual(hive):<database>}: the Hive metastore of the project's Hadoop cluster, with its default database. */
    public static class VirtualConnectionId {
        public String kind;
        public String database;
    }

    private static final java.util.regex.Pattern VIRTUAL = java.util.regex.Pattern.compile("@virtual\\(([a-z\\-]+)\\):(.*)");

    /** The parts of a virtual connection name, or null if the name is not one. */
    public static VirtualConnectionId parseVirtualConnection(String name) {
        java.util.regex.Matcher m = name == null ? null : VIRTUAL.matcher(name);
        if (m == null || !m.matches()) return null;
        VirtualConnectionId id = new VirtualConnectionId();
        id.kind = m.group(1);
        id.database = m.group(2);
        return id;
    }
}
