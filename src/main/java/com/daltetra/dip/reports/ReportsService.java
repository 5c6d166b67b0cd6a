/*
 * Stores reports through the generic per-project objects DAO: locate fills a loaded report's
 * project key and id, and getLoc turns them back into its location.
 */
package com.daltetra.dip.reports;

import org.springframework.stereotype.Service;

import com.daltetra.dip.dao.ProjectObjectsDAO;
import com.daltetra.dip.util.AnyLoc;

/**
 * The reports of projects, stored as {@code config/projects/<KEY>/reports/<id>.json}.
 */
@Service
public class ReportsService extends ProjectObjectsDAO<Report> {
    public ReportsService() {
        super("reports", "Report", Report.class);
    }

    @Override
    protected void locate(Report r, String projectKey, String id) {
        r.projectKey = projectKey;
        r.id = id;
    }

    @Override
    protected AnyLoc getLoc(Report r) {
        return new AnyLoc(r.projectKey, r.id);
    }
}
