/*
 * Declares notebook storage and Jupyter session operations without implementing them. Methods
 * ending in "Unsafe" take no AuthCtx, while listing, installing, deleting and the session calls do
 * take one. Notebooks travel as NotebookSafeForWritingNew between loadNotebook, setModifiedBy and
 * saveNotebook or installNotebookFromFile. To list active notebooks, callers fetch sessions and
 * kernel specs first and pass both in.
 */
package com.daltetra.dip.server.services;

import java.io.File;
import java.io.IOException;
import java.util.List;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;

/**
 * The Jupyter notebooks of projects (stored in the project's configuration) and their kernel
 * sessions in the Jupyter server.
 */
public interface IJupyterService {
    List<JupyterUtils.JupyterNotebookListEntry> list(AuthCtx authCtx, String projectKey) throws IOException;

    JupyterUtils.JupyterNotebookListEntry getOrNullUnsafe(String projectKey, String notebookName) throws IOException;

    /**
     * Unlike getOrNullUnsafe, this takes a flag for whether kernel spec information is wanted.
     */
    JupyterUtils.JupyterNotebookListEntry getMandatoryUnsafe(String projectKey, String notebookName, boolean withKernelSpecInfo) throws IOException;

    boolean exists(String projectKey, String notebookName);

    /**
     * The mandatory flag is passed by callers; the declaration alone does not fix what happens
     * when the notebook is absent.
     */
    JupyterUtils.NotebookSafeForWritingNew loadNotebook(String projectKey, String notebookName, boolean mandatory) throws IOException;

    void saveNotebook(String projectKey, String notebookName, JupyterUtils.NotebookSafeForWritingNew notebook) throws IOException;

    void installNotebookFromFile(AuthCtx authCtx, String projectKey, String notebookName, File sourceFile,
                                 JupyterUtils.NotebookSafeForWritingNew notebook) throws IOException;

    /**
     * This takes the notebook object itself and an identifier, not an AuthCtx.
     */
    void setModifiedBy(JupyterUtils.NotebookSafeForWritingNew notebook, String identifier);

    List<String> getTags(String projectKey, String notebookName) throws IOException;

    void delete(String projectKey, String notebookName, AuthCtx authCtx) throws IOException;

    boolean deleteOutputs(String projectKey, String notebookName, AuthCtx authCtx) throws IOException;

    void checkLicenceForLanguage(AuthCtx authCtx, String language) throws DKUSecurityException;

    /**
     * The overload below has the same arguments without the onlyPersonalSessions flag.
     */
    void addActiveSessions(AuthCtx authCtx, List<JupyterUtils.JupyterNotebookListEntry> notebooks, boolean onlyPersonalSessions) throws IOException;

    void addActiveSessions(AuthCtx authCtx, List<JupyterUtils.JupyterNotebookListEntry> notebooks) throws IOException;

    void addKernelSpecInfo(AuthCtx authCtx, List<JupyterUtils.JupyterNotebookListEntry> notebooks) throws IOException;

    /**
     * Sessions are addressed by session id alone, with no project or notebook key.
     */
    JupyterUtils.UnloadResult unloadSession(String sessionId) throws IOException;

    /**
     * This takes the project and notebook names, which delete also receives.
     */
    void unloadNotebookSessionsBeforeDeletion(AuthCtx authCtx, String projectKey, String notebookName) throws IOException;

    /** The kernel sessions open in the Jupyter server on notebooks of projects; none when no server is set up. */
    List<JupyterUtils.ActiveSession> listActiveSessions() throws IOException;

    /** The kernels the Jupyter server offers; none when no server is set up. */
    List<JupyterService.KernelSpec> listKernelSpecs() throws IOException;

    /** The notebooks the sessions are open on, each with its sessions and its kernel as the kernel specs give it. */
    List<JupyterUtils.JupyterNotebookListEntry> listActiveNotebooksUnsafe(List<JupyterUtils.ActiveSession> sessions,
                                                                          List<JupyterService.KernelSpec> kernelSpecs) throws IOException;
}
