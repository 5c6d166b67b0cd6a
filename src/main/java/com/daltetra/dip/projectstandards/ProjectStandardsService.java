package com.daltetra.dip.projectstandards;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;

/**
 * Project standards: the instance-wide parameters, stored in
 * {@code config/project-standards/general-parameters.json}.
 */
@Service
public class ProjectStandardsService {
    static final String GENERAL_PARAMETERS_FILE = "project-standards/general-parameters.json";

    @Autowired private TransactionService transactionService;

    public static class GeneralParameters {
        /** Whether bundles may be made without evaluating the project standards checks. */
        public boolean canSkipProjectStandardsChecks;
    }

    /** The parameters, with no permission check, read in the thread's transaction or one of their own. */
    public GeneralParameters getGeneralParametersUnsafe() {
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            GeneralParameters gp = TransactionContext.retrieve().readObjectUnsafe(GENERAL_PARAMETERS_FILE, GeneralParameters.class);
            return gp == null ? new GeneralParameters() : gp;
        }
    }
}
