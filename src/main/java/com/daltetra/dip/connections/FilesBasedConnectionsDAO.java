/*
 * Spring service that gives the stored connections to callers that ask for this store, by handing
 * each lookup to ConnectionsDAO inside a read transaction.
 */
package com.daltetra.dip.connections;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;

/**
 * The connections as stored in the configuration files, for the callers that name this store: lookups go to
 * {@link ConnectionsDAO}.
 */
@Service
public class FilesBasedConnectionsDAO {
    @Autowired private ConnectionsDAO connectionsDAO;
    @Autowired private TransactionService transactionService;

    /** The connection the caller may use; fails if there is none of that name. Runs in its own read transaction if none is attached. */
    public DSSConnection getMandatoryConnection(AuthCtx authCtx, String name) throws DKUSecurityException {
        // Try-with-resources keeps the transaction open only while ConnectionsDAO reads and closes
        // it even when the lookup throws, such as for a missing name or refused access.
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            return connectionsDAO.getMandatoryConnection(authCtx, name);
        }
    }
}
