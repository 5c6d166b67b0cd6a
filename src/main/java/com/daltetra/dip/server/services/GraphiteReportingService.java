/*
 * Reporter state is held in two fields and changed only by the synchronized restart method: the
 * executor, and a string summing up the settings it runs with. Comparing that string decides
 * whether anything needs to change. The first check runs on the "backend-started" event, and every
 * later caller must already be inside a transaction, since the settings are read from it. Each run
 * opens a new TCP connection, writes four metric lines and closes it.
 */
package com.daltetra.dip.server.services;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;

/**
 * Sends the instance's own metrics (JVM memory, threads, uptime) to the Graphite server of the general
 * settings ({@code graphiteServerUrl}, "host:port" or tcp://host:port), in its plaintext protocol,
 * every {@code graphiteReportingIntervalSeconds}; no reporter runs while no server is set.
 */
@Service
public class GraphiteReportingService {
    static DKULogger logger = DKULogger.getLogger("dku.graphite");

    @Autowired private GeneralSettingsDAO generalSettingsDAO;
    @Autowired private TransactionService transactionService;
    @Autowired private PubSubService pubSubService;

    /**
     * This is null while no reporter runs.
     */
    private ScheduledExecutorService reporter;
    /** The settings the running reporter was started with. */
    private String runningWith;

    @PostConstruct
    public void init() {
        pubSubService.subscribe("backend-started", e -> {
            // restartReporterIfNeeded reads the settings of the thread's transaction, so the event
            // handler opens a read transaction of its own.
            try (Transaction t = transactionService.beginRead()) {
                restartReporterIfNeeded();
            }
        });
    }

    /** Starts, restarts or stops the reporter after the settings of the thread's transaction, if they changed. */
    public synchronized void restartReporterIfNeeded() {
        GeneralSettingsDAO.GeneralSettings gs = generalSettingsDAO.getUnsafe();
        String url = StringUtils.isBlank(gs.graphiteServerUrl) ? null : gs.graphiteServerUrl.contains("://") ? gs.graphiteServerUrl : "tcp://" + gs.graphiteServerUrl;
        // "ops." becomes "ops", and a blank prefix gives "dip".
        String prefix = StringUtils.isBlank(gs.graphiteMetricPrefix) ? "dip" : StringUtils.removeEnd(gs.graphiteMetricPrefix, ".");
        // Zero or negative settings become 1 second, since scheduleAtFixedRate rejects a period
        // that is not positive.
        int interval = Math.max(1, gs.graphiteReportingIntervalSeconds);
        String with = url == null ? null : url + " " + prefix + " " + interval;
        if (Objects.equals(with, runningWith)) return;
        if (reporter != null) {
            // shutdownNow also interrupts a report that is in progress.
            reporter.shutdownNow();
            reporter = null;
            logger.info("Stopped Graphite reporter");
        }
        // This is recorded even when the url is null, so clearing the server stops the reporter
        // once and then returns early.
        runningWith = with;
        if (url == null) return;
        reporter = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread th = new Thread(r, "graphite-reporter");
            // As a daemon, the reporter thread does not keep the JVM alive.
            th.setDaemon(true);
            return th;
        });
        // The initial delay of 0 sends the first metrics at once.
        reporter.scheduleAtFixedRate(() -> report(URI.create(url), prefix), 0, interval, TimeUnit.SECONDS);
        logger.info("Started Graphite reporter to " + url + " every " + interval + "s");
    }

    private void report(URI uri, String prefix) {
        MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        // Characters outside the allowed set become "_", so prefix "dip" on node "node 1" gives
        // "dip.node_1.jvm.".
        String path = (prefix + "." + DKUApp.getNodeId()).replaceAll("[^A-Za-z0-9_.-]", "_") + ".jvm.";
        // Graphite timestamps are in seconds, and all four lines share one timestamp.
        long now = System.currentTimeMillis() / 1000;
        try (Socket s = new Socket()) {
            // With no port in the URI, port 2003 is used, and the connection times out after 5000
            // ms.
            s.connect(new InetSocketAddress(uri.getHost(), uri.getPort() < 0 ? 2003 : uri.getPort()), 5000);
            Writer w = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
            // Each line reads "path value timestamp".
            w.write(path + "heap.used " + heap.getUsed() + " " + now + "\n");
            w.write(path + "heap.committed " + heap.getCommitted() + " " + now + "\n");
            w.write(path + "threads " + ManagementFactory.getThreadMXBean().getThreadCount() + " " + now + "\n");
            w.write(path + "uptime_ms " + ManagementFactory.getRuntimeMXBean().getUptime() + " " + now + "\n");
            w.flush();
        } catch (Exception e) {
            logger.warn("Cannot send metrics to Graphite at " + uri + ": " + e.getMessage());
        }
    }
}
