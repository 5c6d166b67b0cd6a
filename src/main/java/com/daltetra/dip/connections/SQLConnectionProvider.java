package com.daltetra.dip.connections;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;

/**
 * The SQL connections callers use, by name, in the thread's transaction.
 */
public class SQLConnectionProvider {
    /** The SQL connection (or SQL engine of a virtual name); 404 if none, 403 if the caller may not use it, 400 if not SQL. */
    public static AbstractSQLConnection getDSSConnection(AuthCtx authCtx, String name) throws DKUSecurityException {
        return ConnectionsDAO.get().getMandatoryConnectionAs(authCtx, name, AbstractSQLConnection.class);
    }
}
