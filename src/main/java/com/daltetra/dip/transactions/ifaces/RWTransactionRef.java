/*
 * Exposes only the writing user, so a service need not hold the whole transaction.
 */
package com.daltetra.dip.transactions.ifaces;

import com.daltetra.dip.security.AuthCtx;

/**
 * What services that write in the thread's write transaction need of it: who writes.
 */
public interface RWTransactionRef {
    AuthCtx getUser();
}
