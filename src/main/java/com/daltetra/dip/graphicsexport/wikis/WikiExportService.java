/*
 * Builds the HTML of a wiki export for BaseExportService to render. enrich checks READ_CONF and
 * lists article ids in taxonomy order: either the whole wiki, or one article and possibly its
 * descendants. It then writes one section per article. collect and find walk the taxonomy tree
 * depth first.
 */
package com.daltetra.dip.graphicsexport.wikis;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.graphicsexport.BaseExportService;
import com.daltetra.dip.graphicsexport.model.EnrichedExport;
import com.daltetra.dip.graphicsexport.model.ExportFormat;
import com.daltetra.dip.graphicsexport.wikis.model.WikiExport;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.wikis.Article;
import com.daltetra.dip.wikis.Wiki;
import com.daltetra.dip.wikis.WikisService;

/**
 * Exports wiki articles in the order of the wiki's taxonomy: one section per article with its text
 * and, if asked, its attachments.
 */
@Service
public class WikiExportService extends BaseExportService<WikiExport, ExportFormat, EnrichedExport> {
    @Autowired private IPermissionsService permissionsService;
    @Autowired private ProjectsService projectsService;
    @Autowired private WikisService wikisService;

    @Override
    protected EnrichedExport enrich(AuthCtx authCtx, WikiExport export) throws Exception {
        permissionsService.checkProjectPrivileges(authCtx, export.projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        Wiki wiki = wikisService.getWikiUnsafe(export.projectKey);
        List<String> ids = new ArrayList<>();
        String title;
        // With no article named, the title uses the project's name, or its key if the name is
        // blank, and every taxonomy node is listed.
        if (export.articleId == null) {
            SerializedProject project = projectsService.getMandatoryUnsafe(export.projectKey);
            title = "Wiki of " + StringUtils.defaultIfBlank(project.name, project.projectKey);
            collect(wiki.taxonomy, ids);
        } else {
            Article article = wikisService.getSmartArticleMandatoryUnsafe(export.projectKey, export.articleId);
            title = article.getDisplayName();
            // The named article comes first. Its descendants follow only when children were asked
            // for and the article is in the taxonomy; otherwise it is exported alone.
            ids.add(article.id);
            Wiki.TaxonomyNode node = export.exportChildren ? find(wiki.taxonomy, article.id) : null;
            if (node != null) collect(node.children, ids);
        }
        StringBuilder html = startPage(title);
        for (String id : ids) {
            Article article = wikisService.getArticleOrNullUnsafe(export.projectKey, id);
            // Ids whose article cannot be read are skipped without failing the export.
            if (article == null) continue;
            html.append("<section>\n<h2>").append(esc(article.getDisplayName())).append("</h2>\n");
            // Each non-blank line of the text becomes one escaped paragraph; a missing text gives
            // none.
            for (String line : StringUtils.defaultString(wikisService.getArticlePayloadOrNull(export.projectKey, id)).split("\n")) {
                if (StringUtils.isNotBlank(line)) html.append("<p>").append(esc(line)).append("</p>\n");
            }
            if (export.exportAttachments && !article.attachments.isEmpty()) {
                html.append("<h3>Attachments</h3>\n<ul>\n");
                // An attachment shows its objectDisplayName detail when present, else its smartId.
                article.attachments.forEach(att -> html.append("<li>").append(esc(att.details.has("objectDisplayName")
                        ? att.details.get("objectDisplayName").getAsString() : att.smartId)).append("</li>\n"));
                html.append("</ul>\n");
            }
            html.append("</section>\n");
        }
        return new EnrichedExport(title, html.append("</body></html>\n").toString());
    }

    /**
     * Pre-order: a node A with child B and grandchild C, followed by a node D, gives A, B, C, D.
     */
    private static void collect(List<Wiki.TaxonomyNode> nodes, List<String> ids) {
        for (Wiki.TaxonomyNode node : nodes) {
            ids.add(node.id);
            collect(node.children, ids);
        }
    }

    /**
     * Returns the first node with that id, searching depth first, or null when no node has it.
     */
    private static Wiki.TaxonomyNode find(List<Wiki.TaxonomyNode> nodes, String id) {
        for (Wiki.TaxonomyNode node : nodes) {
            Wiki.TaxonomyNode found = id.equals(node.id) ? node : find(node.children, id);
            if (found != null) return found;
        }
        return null;
    }

    @Override
    protected ExportFormat getFormat(WikiExport export) {
        // The format is returned as stored in the export, with no further checks.
        return export.format;
    }
}
