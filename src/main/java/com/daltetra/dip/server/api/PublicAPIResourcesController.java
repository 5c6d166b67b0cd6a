/*
 * Serves the scoring library as a jar under /publicapi/resources: after a licence check, a
 * ScoringExporter built around a JarScoring writes the export straight into the HTTP response.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.scoring.exports.JarScoring;
import com.daltetra.dip.scoring.exports.ScoringExporter;
import com.daltetra.dip.server.controllers.AuditNotNeeded;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/publicapi/resources")
public class PublicAPIResourcesController extends PublicAPIControllerBase {
    
    
    /**
     * Uses AuditNotNeeded instead of AuditedCall, and since the mapping names no method, Spring
     * routes every HTTP method here.
     */
    @AuditNotNeeded
    @RequestMapping("/scoring-lib-jar")
    public void getLibJar(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // The licence check runs before the exporter is built or anything is written to resp.
        ScoringExporter.checkExportLicenced();
        
        ScoringExporter exporter = new ScoringExporter(new JarScoring());
        // The exporter writes the body directly to resp, so the method returns void and carries no
        // ResponseBody.
        exporter.exportTo(resp);
    }

}
