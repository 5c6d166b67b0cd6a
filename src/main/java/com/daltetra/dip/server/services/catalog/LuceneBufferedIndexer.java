/*
 * Serializes all writes to one Lucene IndexWriter through a bounded action queue drained by a
 * single daemon thread, so add, delete, deleteAll and commit calls from many threads are applied
 * in order. Commits happen in three ways: when the count of uncommitted documents reaches
 * maxUncommittedDocumentCount; when a timer thread, started by an add or delete if none is alive,
 * enqueues a commit after sleepMs; and when a caller of commit blocks until its commit action is
 * processed. The instance monitor guards the counter and the stop flag, and commit() waits on it.
 */
package com.daltetra.dip.server.services.catalog;

import com.codahale.metrics.Gauge;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dss.shadelib.org.apache.lucene.index.IndexWriter;
import com.daltetra.dss.shadelib.org.apache.lucene.search.Query;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class LuceneBufferedIndexer implements AutoCloseable{

    /**
     * process is called only by the queue thread, one action at a time.
     */
    private interface IndexAction {
        void process() throws IOException;
    }

    private class AddAction implements IndexAction {
        LuceneDocBuilder doc;

        AddAction(LuceneDocBuilder doc) {
            this.doc = doc;
        }

        public void process() throws IOException {
            // The timer starts before the write, so the change is committed about sleepMs later at
            // the latest, even if the count threshold is never reached.
            startBackgroundCommitThreadIfNeeded();
            luceneMappingsAnalyzer.addDocument(indexWriter, doc);
            increaseCountAndCommitIfNeeded(1);
        }
    }

    private class CommitAction implements IndexAction {
        boolean interruptBackgroundCommitThread; // whether background thread should be discarded when known committed
                                                 // by this one
        boolean notify; // whether we should notify all threads that whatever was written up until now has been
                        // flushed.
        boolean handled = false;

        CommitAction(boolean interrupt, boolean notify) {
            interruptBackgroundCommitThread = interrupt;
            this.notify = notify;
        }

        /**
         * handled is set in finally under the monitor, so a waiting commit() caller wakes up even
         * when commitSynchronously throws.
         */
        public void process() throws IOException {
            synchronized (LuceneBufferedIndexer.this) {
                // This commit covers all pending writes, so the timer is no longer needed.
                // Clearing the reference lets the next add or delete start a fresh timer; both run
                // on the queue thread.
                if (interruptBackgroundCommitThread && LuceneBufferedIndexer.this.backgroundCommitThread != null) {
                    LuceneBufferedIndexer.this.backgroundCommitThread.interrupt();
                    LuceneBufferedIndexer.this.backgroundCommitThread = null;
                }
                try {
                    commitSynchronously();
                } finally {
                    handled = true;
                    if (notify)
                        LuceneBufferedIndexer.this.notifyAll();
                }
            }
        }

    }

    private class DeleteAction implements IndexAction {
        Query query;
        Integer count;

        DeleteAction(Query query, Integer count) {
            this.query = query;
            this.count = count;
        }

        public void process() throws IOException {
            startBackgroundCommitThreadIfNeeded();
            indexWriter.deleteDocuments(query);
            // Adds the caller-supplied count, not a number read back from the writer; a count of 0
            // never triggers a threshold commit by itself.
            increaseCountAndCommitIfNeeded(count);
        }

    }

    private class DeleteAllAction implements IndexAction {

        public void process() throws IOException {
            // A wipe is committed at once, whatever the counter says, and starts no timer.
            indexWriter.deleteAll();
            synchronized (LuceneBufferedIndexer.this) {
                commitSynchronously();
            }
        }

    }

    /**
     * Read and reset only while holding this instance's monitor.
     */
    private int uncommittedDocumentsCount = 0;
    private final int maxUncommittedDocumentCount;
    private final long sleepMs;
    private final IndexWriter indexWriter;
    private final LuceneMappingsAnalyzer luceneMappingsAnalyzer;
    private final String name;
    private final BlockingQueue<IndexAction> queue;
    private static final DKULogger logger = DKULogger.getLogger(LuceneBufferedIndexer.class.getName());

    /**
     * 30000 ms, so repeated disk-full errors are logged at most once every 30 seconds.
     */
    private static final int NO_SPACE_LEFT_ERROR_THROTTLE_TIME_IN_MS = 30000;

    private Thread backgroundCommitThread;
    private final Thread queueThread;
    /**
     * Set only in the queue thread's finally block, under the monitor, so commit() waiters can
     * stop waiting.
     */
    private boolean queueThreadStopped = false;

    public LuceneBufferedIndexer(IndexWriter indexWriter,
            LuceneMappingsAnalyzer luceneMappingsAnalyzer,
            String indexManagerName, int maxUncommittedDocumentCount, long sleepS, int queueSize) {
        this.indexWriter = indexWriter;
        this.luceneMappingsAnalyzer = luceneMappingsAnalyzer;
        name = indexManagerName;
        this.maxUncommittedDocumentCount = maxUncommittedDocumentCount;
        // Converts seconds to milliseconds: sleepS 5 gives 5000.
        sleepMs = sleepS*1000;

        // Bounded to queueSize, so put blocks producers while the queue is full.
        queue = new LinkedBlockingQueue<>(queueSize);
        // A second indexer with the same name makes this registration throw, since the metrics
        // registry rejects duplicate names.
        DSSMetrics.registry().register("dku.catalog.indexing.bufferedQueue." + name + ".size", (Gauge<Integer>) queue::size);
        queueThread = new Thread(() -> {
            Thread.currentThread().setName("lucene-buffered-indexer-queue-" + name);
            int noSpaceLeftCount = 0;
            long lastNoSpaceLeftIssueLog = 0;
            try {
                IndexAction indexAction;
                // take never returns null, so the loop ends only through a Throwable, such as the
                // interrupt sent by close.
                while((indexAction = queue.take()) != null) {
                    try {
                        indexAction.process();
                    } catch (Throwable t) {
                        // The first disk-full failure is logged at once; later ones are counted
                        // and logged together once more than 30 s have passed. Failures at 0, 10,
                        // 20 and 35 s log at 0 s, then log 3 occurrences at 35 s.
                        if (ExceptionUtils.hasCauseWithMessage(t, "No space left")) {
                            if (lastNoSpaceLeftIssueLog == 0) {
                                lastNoSpaceLeftIssueLog = System.currentTimeMillis();
                                logger.error("Failed to process action: " + ExceptionUtils.getMessageWithCauses(t));
                            } else {
                                noSpaceLeftCount++;
                                long currentTime = System.currentTimeMillis();
                                if (currentTime - lastNoSpaceLeftIssueLog > NO_SPACE_LEFT_ERROR_THROTTLE_TIME_IN_MS) {
                                    logger.error("Failed to process action (" + noSpaceLeftCount +" occurrence(s) since last log): " + ExceptionUtils.getMessageWithCauses(t));
                                    noSpaceLeftCount = 0;
                                    lastNoSpaceLeftIssueLog = currentTime;
                                }
                            }
                        } else {
                            logger.error("Failed to process action", t);
                        }
                    }
                }
            } catch (Throwable t) {
                logger.warn("Fatal Lucene queue error", t);
            } finally {
                // Without this flag and notification, commit() callers would wait forever once the
                // consumer has died.
                synchronized (LuceneBufferedIndexer.this) {
                    queueThreadStopped = true;
                    LuceneBufferedIndexer.this.notifyAll();
                }
            }
        });
        // Daemon threads do not keep the JVM alive at shutdown.
        queueThread.setDaemon(true);
        queueThread.start();
    }

    private void addActionInQueue(IndexAction action) throws InterruptedException {
        // When the consumer is dead or interrupted, the action is dropped without error.
        if (queueThread.isAlive() && !queueThread.isInterrupted()) {
            queue.put(action);
        }
    }

    public void add(LuceneDocBuilder doc) throws InterruptedException {
        addActionInQueue(new AddAction(doc));
    }

    public void delete(Query query, int count) throws InterruptedException {
        addActionInQueue(new DeleteAction(query, count));
    }

    public void deleteAll() throws InterruptedException {
        // Drops queued actions other than commits, so waiting commit() callers are still released.
        // An action already taken by the consumer still runs before the wipe.
        queue.removeIf(a -> !(a instanceof CommitAction));
        addActionInQueue(new DeleteAllAction());
    }

    /**
     * Blocks until the consumer has processed this commit, or until the consumer has stopped.
     * Every action queued earlier has been applied once the commit is processed.
     */
    void commit() throws InterruptedException {
        // Interrupts the timer, since this commit covers its writes, and notifies waiters once
        // done.
        CommitAction action = new CommitAction(true, true);
        addActionInQueue(action);
        synchronized (this) {
            // notifyAll wakes every waiter, including those waiting on other commits, so each
            // caller rechecks its own action.
            while (!action.handled && !queueThreadStopped)
                wait();
        }
    }

    private void commitSynchronously() throws IOException {
        // The assertion is checked only when assertions are enabled.
        assert Thread.holdsLock(this);
        indexWriter.commit();
        uncommittedDocumentsCount = 0;
    }

    private void startBackgroundCommitThreadIfNeeded() {
        // Called only from the queue thread, so no other caller can race this check-then-start.
        if (backgroundCommitThread != null && backgroundCommitThread.isAlive())
            return;

        backgroundCommitThread = new Thread(() -> {
            Thread.currentThread().setName("lucene-buffered-indexer-background-queue-" + name);
            try {
                Thread.sleep(sleepMs);
                try {
                    // Runs without interrupting or notifying. put may block while the queue is
                    // full, delaying only this timer.
                    queue.put(new CommitAction(false, false));
                } catch (Throwable t) {
                    logger.warn("Failed to enqueue commit action", t);
                }
            } catch (InterruptedException e) {
                // we were interrupted by a commit started elsewhere
            }
        });
        backgroundCommitThread.setDaemon(true);
        backgroundCommitThread.start();
    }

    private synchronized void increaseCountAndCommitIfNeeded(int count) throws IOException {
        uncommittedDocumentsCount += count;

        // With a maximum of 1000 and 999 pending, one more add reaches 1000, commits and resets
        // the count to 0.
        if (uncommittedDocumentsCount >= maxUncommittedDocumentCount)
            commitSynchronously();
    }

    @Override
    public void close() {
        // Interrupting the queue thread makes take throw, so actions still in the queue are never
        // applied and no final commit is made.
        if (backgroundCommitThread != null)
            backgroundCommitThread.interrupt();
        if (queueThread != null)
            queueThread.interrupt();
    }

}
