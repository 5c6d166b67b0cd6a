/*
 * Wraps each HTTP request in a DSSMetrics timing context named dku.http.requests.
 */
package com.daltetra.dip.server.web;

import java.io.IOException;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

import com.daltetra.dip.DSSMetrics;

/**
 * Counts and times the HTTP requests served, in the instance metrics.
 */
@Component
public class RequestMetricsFilter extends OncePerRequestFilter {
    @Override
    protected void doFilterInternal(HttpServletRequest req, HttpServletResponse resp, FilterChain chain) throws ServletException, IOException {
        // The try-with-resources closes the context whether the chain returns or throws, so failed
        // requests are measured too.
        try (DSSMetrics.TimeCtx ignored = DSSMetrics.timeCtx("dku.http.requests")) {
            chain.doFilter(req, resp);
        }
    }
}
