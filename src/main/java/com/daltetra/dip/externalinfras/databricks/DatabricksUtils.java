/*
 * Looks up a named connection inside a read transaction, then checks that it is a Databricks model
 * deployment connection and that the caller may use it, in that order, before returning it typed.
 */
package com.daltetra.dip.externalinfras.databricks;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.DatabricksModelDeploymentConnection;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.ErrorContext;

/**
 * Databricks workspaces reached through connections.
 */
public class DatabricksUtils {
    /** The Databricks connection of that name, which the caller may use; fails otherwise. */
    public static DatabricksModelDeploymentConnection retrieveMandatoryDatabricksConnectionAndCheckDetailsReadable(AuthCtx authCtx, String name)
            throws DKUSecurityException {
        DSSConnection c;
        // The transaction is closed as soon as the lookup returns; the checks below run outside
        // it.
        try (Transaction t = SpringUtils.getBean(TransactionService.class).beginRead()) {
            c = SpringUtils.getBean(ConnectionsDAO.class).getMandatoryConnection(authCtx, name);
        }
        if (!(c instanceof DatabricksModelDeploymentConnection dc)) throw ErrorContext.iaef("Connection %s is not a Databricks model deployment connection", name);
        // Usability is checked against the caller's AuthCtx only after the type check, so a
        // connection of the wrong type fails with the type error whatever the caller's rights.
        if (!c.isUsableBy(authCtx)) throw new DKUSecurityException("You may not use the details of connection " + name);
        return dc;
    }
}
