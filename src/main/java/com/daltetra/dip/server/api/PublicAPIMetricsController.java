/*
 * Exposes internal metrics from the shared DSSMetrics registry in two formats and reports instance
 * information. The JSON endpoint serializes the registry with Jackson's metrics module and a
 * filter built from the name, prefix and type query parameters. The Prometheus endpoint wraps the
 * same registry in a fresh CollectorRegistry per request and keeps only the metric families with a
 * sample name matching a regular expression. Both metric endpoints require admin inside a read
 * transaction before producing any output. The instance-info endpoint requires no admin check and
 * only tells the service whether the caller is an admin.
 */
package com.daltetra.dip.server.api;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.Timer;
import com.codahale.metrics.json.MetricsModule;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.maintainance.InstanceInfoService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.prometheus.client.Collector;
import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.dropwizard.DropwizardExports;
import io.prometheus.client.exporter.common.TextFormat;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class PublicAPIMetricsController extends PublicAPIControllerBase {
    @Autowired
    private TransactionService transactionService;

    @Autowired
    private MetaAuthService authService;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private InstanceInfoService instanceInfoService;

    /**
     * Filter used by the JSON endpoint: a metric passes only when it satisfies all three
     * conditions, and an empty name or prefix switches that condition off.
     */
    private static class MetricNameFilter implements MetricFilter {
        private final String name;
        private final String prefix;
        private final Class<? extends Metric> metricType;

        private MetricNameFilter(String name, String prefix, String metricType) {
            this.name = name;
            this.prefix = prefix;
            // Upper-casing makes "timers" and "TIMERS" equivalent. An empty or unknown type falls
            // to Metric.class, which every metric is an instance of, so the type condition then
            // matches all.
            switch (metricType.toUpperCase()) {
                case "GAUGES":
                    this.metricType = Gauge.class;
                    break;
                case "COUNTERS":
                    this.metricType = Counter.class;
                    break;
                case "HISTOGRAMS":
                    this.metricType = Histogram.class;
                    break;
                case "METERS":
                    this.metricType = Meter.class;
                    break;
                case "TIMERS":
                    this.metricType = Timer.class;
                    break;
                default:
                    this.metricType = Metric.class;
            }
        }

        @Override
        public boolean matches(String name, Metric metric) {
            // Example: name "", prefix "jvm.", type "gauges" keeps a gauge named "jvm.memory.used"
            // but drops a counter with the same prefix. When both name and prefix are set, a
            // metric must equal name and also start with prefix.
            return metricType.isInstance(metric) &&
                    (this.name.isEmpty() || name.equals(this.name)) &&
                    (prefix.isEmpty() || name.startsWith(prefix));
        }
    }

    @AuditedCall({"msgType", "internal-metrics-list"})
    @RequestMapping(value={"/publicapi/internal-metrics"}, method=RequestMethod.GET)
    public void showMetrics(HttpServletRequest req,
                            HttpServletResponse resp,
                            @RequestParam(defaultValue="") String name,
                            @RequestParam(defaultValue="") String prefix,
                            @RequestParam(defaultValue="") String type)
            throws Exception {
        // The admin check runs before the response stream is touched, so a rejected caller
        // receives no metrics.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }
        // MetricsModule arguments are, in order, the rate unit (per second), the duration unit
        // (milliseconds), whether to include raw histogram samples (no), and the filter applied
        // while serializing.
        ObjectMapper om = new ObjectMapper().registerModule(
                new MetricsModule(
                        TimeUnit.SECONDS,
                        TimeUnit.MILLISECONDS,
                        false,
                        new MetricNameFilter(name, prefix, type)
                )
        );
        // Serializes the whole shared registry straight to the response stream; the filter in the
        // module decides which metrics appear.
        om.writerWithDefaultPrettyPrinter().writeValue(resp.getOutputStream(), DSSMetrics.registry());
    }

    @AuditedCall({"msgType", "instance-info-get"})
    @RequestMapping(value="/publicapi/instance-info")
    @ResponseBody public InstanceInfoService.InstanceInfo getInstanceInfo(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Stays false unless the auth context reports admin; if resolving the caller throws, get
        // is never reached.
        boolean isAdmin = false;
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(request);
            isAdmin = authCtx.isAdmin();
        }
        // No checkAdmin here; the admin flag only selects what the service returns.
        return instanceInfoService.get(isAdmin);
    }

    @AuditedCall({"msgType", "metrics-prometheus-get"})
    @RequestMapping(value="/publicapi/metrics-prometheus")
    public void getMetricsForPrometheus(HttpServletRequest req, HttpServletResponse resp, @RequestParam(defaultValue="") String name)
            throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }

        // Create our CollectorRegistry
        CollectorRegistry collector = new CollectorRegistry();
        // Register our DropWizardExports that implements the required Collector interface
        collector.register(new DropwizardExports(DSSMetrics.registry()));

        // Compiled even when name is empty; an invalid expression throws PatternSyntaxException
        // here, before any status or body is written.
        Pattern pattern = Pattern.compile(name);
        Enumeration<Collector.MetricFamilySamples> samples = collector.metricFamilySamples();
        List<Collector.MetricFamilySamples> filteredSamples = new ArrayList<>();
        while (samples.hasMoreElements()) {
            Collector.MetricFamilySamples sample = samples.nextElement();
            // A family is kept whole if any of its samples matches. Matching uses find, so it
            // looks for a substring: "heap" keeps a family with a sample named
            // "jvm_memory_heap_used".
            if (name.isEmpty() || matchesPattern(sample, pattern)) {
                filteredSamples.add(sample);
            }
        }

        // Status and content type are set before the body is written, while the response is still
        // uncommitted.
        resp.setStatus(HttpURLConnection.HTTP_OK);
        // Selects the Prometheus text exposition format, version 0.0.4, which write004 below
        // produces.
        resp.setContentType(TextFormat.CONTENT_TYPE_004);
        try (Writer writer = new OutputStreamWriter(resp.getOutputStream())) {
            TextFormat.write004(writer, Collections.enumeration(filteredSamples));
            writer.flush();
        }
    }

    /**
     * Returns true at the first sample whose name contains a match; a family without samples never
     * matches.
     */
    private boolean matchesPattern(Collector.MetricFamilySamples sample, Pattern pattern) {
        for (Collector.MetricFamilySamples.Sample s : sample.samples) {
            Matcher matcher = pattern.matcher(s.name);
            if (matcher.find()) {
                return true;
            }
        }
        return false;
    }
}
