/*
 * Reads and writes one deployer's infras as JSON files of the transactional config store, keyed by
 * infra id. Every call uses the transaction bound to the current thread through
 * TransactionContext, so callers must open one first. Writes take effect only when the caller
 * commits that transaction.
 */
package com.daltetra.dip.deployer.common.infra;

import java.util.ArrayList;
import java.util.List;

import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUtils;

/**
 * The infras of a deployer, one JSON file each under {@code config/<deployer>/infras/}; read and
 * written through the thread's transaction.
 */
public abstract class DeploymentInfrasDAO<I extends AbstractDeploymentInfra> {
    static {
        DKUtils.forceInit(AbstractDeploymentInfra.class);
    }

    private final String folder;
    private final Class<I> clazz;

    protected DeploymentInfrasDAO(String deployerFolder, Class<I> clazz) {
        // For example, a deployer folder 'api-deployer' gives 'api-deployer/infras', and infra
        // 'prod' is then 'api-deployer/infras/prod.json'.
        this.folder = deployerFolder + "/infras";
        this.clazz = clazz;
    }

    private String path(String id) {
        return folder + "/" + id + ".json";
    }

    public I getOrNullUnsafe(String id) {
        // A null id, or one with a slash, answers null without reading, which keeps reads inside
        // the infras folder.
        if (id == null || id.contains("/")) return null;
        return TransactionContext.retrieve().readObjectUnsafe(path(id), clazz);
    }

    public I getMandatoryUnsafe(String id) {
        I ret = getOrNullUnsafe(id);
        if (ret == null) throw new NotFoundException("Infra " + id + " does not exist");
        return ret;
    }

    /**
     * Names come from the store's own listing and are read directly, without the slash check.
     * Entries that read as null are skipped.
     */
    public List<I> listUnsafe() {
        Transaction t = TransactionContext.retrieve();
        List<I> ret = new ArrayList<>();
        for (String id : t.listJsonNames(folder)) {
            I i = t.readObjectUnsafe(path(id), clazz);
            if (i != null) ret.add(i);
        }
        return ret;
    }

    /**
     * Needs a write transaction on the thread, and does nothing lasting until the caller commits.
     */
    public void save(I infra) {
        TransactionContext.retrieveWrite().writeObject(path(infra.id), infra);
    }

    public void delete(String id) {
        TransactionContext.retrieveWrite().delete(path(id));
    }
}
