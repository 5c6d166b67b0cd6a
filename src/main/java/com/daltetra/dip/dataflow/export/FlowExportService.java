/*
 * Builds an HTML page describing a project's flow for export. enrich checks that the caller has
 * READ_CONF on the project, loads the project and its flow graph, and writes the sections for
 * datasets and recipes. It then adds the managed folders, saved models and streaming endpoints
 * when they are not empty, and returns the title and HTML as an EnrichedExport. startPage and esc
 * are inherited from BaseExportService, and getFormat hands the export's own format to the base
 * class.
 */
package com.daltetra.dip.dataflow.export;

import java.util.Collection;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.FlowGraph;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.dataflow.export.model.FlowExport;
import com.daltetra.dip.dataflow.export.model.FlowExportFormat;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.graphicsexport.BaseExportService;
import com.daltetra.dip.graphicsexport.model.EnrichedExport;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.services.ProjectsService;

/**
 * Exports a project's flow: its datasets, its recipes with what they read and write, and its other
 * computables.
 */
@Service
public class FlowExportService extends BaseExportService<FlowExport, FlowExportFormat, EnrichedExport> {
    @Autowired private IPermissionsService permissionsService;
    @Autowired private ProjectsService projectsService;
    @Autowired private FlowGraphService flowGraphService;

    @Override
    protected EnrichedExport enrich(AuthCtx authCtx, FlowExport export) throws Exception {
        // The privilege check runs before any project data is read by the lookups below.
        permissionsService.checkProjectPrivileges(authCtx, export.projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        SerializedProject project = projectsService.getMandatoryUnsafe(export.projectKey);
        FlowGraph graph = flowGraphService.getProjectGraphUnsafe(export.projectKey);
        // A null, empty or whitespace-only name falls back to the key, so a project P1 named " "
        // gets "Flow of P1".
        String title = "Flow of " + StringUtils.defaultIfBlank(project.name, project.projectKey);
        StringBuilder html = startPage(title);
        // The Datasets and Recipes headings are always written, even when the graph has none. The
        // section opened here is closed when the result is built at the end.
        html.append("<section>\n<h2>Datasets</h2>\n<ul>\n");
        for (SerializedDataset sd : graph.localDatasets) {
            // A null type prints as empty, giving "orders ()" rather than "orders (null)". The
            // whole line is escaped together.
            html.append("<li>").append(esc(sd.name + " (" + StringUtils.defaultString(sd.type) + ")")).append("</li>\n");
        }
        html.append("</ul>\n<h2>Recipes</h2>\n<ul>\n");
        for (FlowRecipe fr : graph.recipes) {
            SerializedRecipe r = fr.getModel();
            // Each recipe line reads "name (type): in1, in2 -> out1", using the input and output
            // refs. A recipe with no inputs gives "name (type):  -> out1".
            html.append("<li>").append(esc(r.name + " (" + r.type + "): "
                    + r.getFlatInputs().stream().map(i -> i.ref).collect(Collectors.joining(", ")) + " -> "
                    + r.getFlatOutputs().stream().map(o -> o.ref).collect(Collectors.joining(", ")))).append("</li>\n");
        }
        html.append("</ul>\n");
        // Only the map keys are listed.
        appendList(html, "Managed folders", graph.folders.keySet());
        appendList(html, "Saved models", graph.models.keySet());
        appendList(html, "Streaming endpoints", graph.streamingEndpoints.keySet());
        return new EnrichedExport(title, html.append("</section>\n</body></html>\n").toString());
    }

    private static void appendList(StringBuilder html, String heading, Collection<String> ids) {
        // An empty collection writes nothing at all, not even its heading.
        if (ids.isEmpty()) return;
        html.append("<h2>").append(heading).append("</h2>\n<ul>\n");
        ids.forEach(id -> html.append("<li>").append(esc(id)).append("</li>\n"));
        html.append("</ul>\n");
    }

    @Override
    protected FlowExportFormat getFormat(FlowExport export) {
        return export.format;
    }
}
