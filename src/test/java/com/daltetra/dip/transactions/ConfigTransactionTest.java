/*
 * Exercises config transactions end to end. The backend is started once, and each test then opens
 * write or read transactions from the shared TransactionService. Results are checked two ways:
 * through fresh read transactions, and directly in the git repositories under DIP_HOME/config. The
 * tests cover commit visibility and authorship, project files going to a per-project repository,
 * discarding on close without commit, and the limits placed on read transactions.
 */
package com.daltetra.dip.transactions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.daltetra.dip.BackendHarness;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.google.gson.JsonObject;

class ConfigTransactionTest {
    /**
     * Set once in start and shared by every test in the class.
     */
    static TransactionService transactionService;

    @BeforeAll
    static void start() throws Exception {
        BackendHarness.start();
        // Looked up only after the harness has started the backend.
        transactionService = SpringUtils.getBean(TransactionService.class);
    }

    /**
     * Builds {"v": v}, so each test can compare the single "v" property after a round trip.
     */
    private static JsonObject obj(String v) {
        JsonObject o = new JsonObject();
        o.addProperty("v", v);
        return o;
    }

    @Test
    void writesLandOnCommitAsTheUser() throws Exception {
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(DSSAuthCtx.newNone())) {
            t.writeObject("tests/a.json", obj("1"));
            // Seen inside the transaction, and by a read nested in it, before the commit.
            try (Transaction nested = transactionService.beginRead()) {
                assertEquals("1", nested.readObjectUnsafe("tests/a.json", JsonObject.class).get("v").getAsString());
            }
            t.commit("Wrote a");
        }
        try (Transaction t = transactionService.beginRead()) {
            assertEquals("1", t.readObjectUnsafe("tests/a.json", JsonObject.class).get("v").getAsString());
        }
        // The newest commit in the config repository must carry the message passed to commit, and
        // its author name must be "none", matching the DSSAuthCtx.newNone context the write was
        // opened with.
        try (Git git = Git.open(new File(System.getenv("DIP_HOME"), "config"))) {
            RevCommit last = git.log().setMaxCount(1).call().iterator().next();
            assertEquals("Wrote a", last.getFullMessage());
            assertEquals("none", last.getAuthorIdent().getName());
        }
    }

    @Test
    void projectFilesAreCommittedInTheProjectRepository() throws Exception {
        SerializedProject project = new SerializedProject();
        project.projectKey = "TXN_PROJECT";
        project.name = "p";
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(DSSAuthCtx.newNone())) {
            // The test writes no files itself, so whatever ProjectsService.create writes inside
            // the open transaction is what the commit below records.
            SpringUtils.getBean(ProjectsService.class).create(project, TaggableObjectChangedEvent.ProjectEditSubtype.UNKNOWN, null);
            t.commit("Created project");
        }
        File config = new File(System.getenv("DIP_HOME"), "config");
        // The commit must land in the nested projects/TXN_PROJECT repository and leave that
        // repository with nothing uncommitted.
        try (Git git = Git.open(new File(config, "projects/TXN_PROJECT"))) {
            assertEquals("Created project", git.log().setMaxCount(1).call().iterator().next().getFullMessage());
            assertTrue(git.status().call().isClean());
        }
        // The outer config repository must have no commit with that message and no untracked path
        // under projects, so the project folder belongs only to its own repository.
        try (Git git = Git.open(config)) {
            for (RevCommit c : git.log().call()) assertFalse(c.getFullMessage().equals("Created project"));
            assertTrue(git.status().call().getUntracked().stream().noneMatch(p -> p.startsWith("projects")));
        }
    }

    @Test
    void closingWithoutCommitDiscards() {
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(DSSAuthCtx.newNone())) {
            // Visible inside t, but never committed, because leaving the try block closes t
            // without calling commit.
            t.writeObject("tests/b.json", obj("2"));
            assertTrue(t.exists("tests/b.json"));
        }
        try (Transaction t = transactionService.beginRead()) {
            assertFalse(t.exists("tests/b.json"));
            // A missing object reads as null rather than throwing.
            assertNull(t.readObjectUnsafe("tests/b.json", JsonObject.class));
        }
    }

    @Test
    void readsCannotWriteNorLeaveTheConfigFolder() {
        try (Transaction t = transactionService.beginRead()) {
            // While a read transaction is open, starting a write fails with IllegalStateException.
            assertThrows(IllegalStateException.class, () -> transactionService.beginWriteAsLoggedInUser(DSSAuthCtx.newNone()));
            // An IllegalStateException, not a ClassCastException, is expected here, so the object
            // from beginRead must implement RWTransaction and writeObject itself refuses in read
            // mode.
            assertThrows(IllegalStateException.class, () -> ((RWTransaction) t).writeObject("tests/c.json", obj("3")));
            // A path that climbs out of the config folder with ".." is rejected before any read.
            assertThrows(IllegalArgumentException.class, () -> t.readObjectUnsafe("../run/x.json", JsonObject.class));
        }
        // Once the read is closed, no transaction is current, so retrieve throws.
        assertThrows(IllegalStateException.class, TransactionContext::retrieve);
    }
}
