/*
 * Coordinates the wiki structure, the article storage and the attachment files. Creating or
 * deleting an article changes both the article store and the taxonomy in wiki.json, and both
 * writes go through the thread's transaction. Uploads happen in two stages: handleUploadRequest
 * returns a callable that writes the file and builds an attachment, and saveUploadMeta then
 * records that attachment's details next to the file. Upload files are handled with java.nio
 * directly, not through TransactionContext.
 */
package com.daltetra.dip.wikis;

import java.io.File;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;

/**
 * The wikis of projects: the wiki itself ({@code config/projects/<KEY>/wiki/wiki.json}), its
 * articles through {@link ArticlesDAO}, and the files uploaded to articles, kept under the data
 * directory in {@code wiki-uploads/<KEY>/} with a {@code <uploadId>.meta.json} beside each.
 * Methods without the {@code Unsafe} suffix also run in the thread's transaction; none checks
 * permissions.
 */
@Service
public class WikisService {
    static DKULogger logger = DKULogger.getLogger("dku.wikis");

    @Autowired private ArticlesDAO articlesDAO;

    /**
     * Written as <uploadId>.meta.json by saveUploadMeta; uploadedOn is in epoch milliseconds and
     * uploadedBy is the uploader's identifier.
     */
    public static class UploadMeta {
        public String uploadId;
        public String originalFilename;
        public String mimeType;
        public long size;
        public String uploadedBy;
        public long uploadedOn;
    }

    String wikiPath(String projectKey) {
        return "projects/" + projectKey + "/wiki/wiki.json";
    }

    /** The project's wiki; an empty one when none was saved yet. */
    public Wiki getWikiUnsafe(String projectKey) {
        Wiki wiki = TransactionContext.retrieve().readObjectUnsafe(wikiPath(projectKey), Wiki.class);
        // A missing file gives a blank wiki, so callers can add to it without a null check.
        if (wiki == null) wiki = new Wiki();
        // Taken from the argument whatever the file held, so setWiki writes back to the same path.
        wiki.projectKey = projectKey;
        // Guards against a stored null taxonomy, which findNode and removeNode could not iterate.
        if (wiki.taxonomy == null) wiki.taxonomy = new ArrayList<>();
        return wiki;
    }

    public void setWiki(Wiki wiki) {
        TransactionContext.retrieveWrite().writeObject(wikiPath(wiki.projectKey), wiki);
    }

    public List<Article> listArticlesUnsafe(String projectKey) {
        return articlesDAO.listUnsafe(projectKey);
    }

    public Article getArticleOrNullUnsafe(String projectKey, String articleId) {
        return articlesDAO.getOrNullUnsafe(projectKey, articleId);
    }

    public Article getArticleMandatory(String projectKey, String articleId) {
        return articlesDAO.getMandatory(projectKey, articleId);
    }

    /** The article of that id or, failing that, the first one of that name. */
    public Article getSmartArticleMandatoryUnsafe(String projectKey, String articleIdOrName) {
        // The id lookup wins: if one article's id equals another article's name, the one matched
        // by id is returned.
        Article article = articlesDAO.getOrNullUnsafe(projectKey, articleIdOrName);
        if (article != null) return article;
        // Falls back to scanning every article and returns the first whose name matches exactly,
        // in the order listUnsafe gives.
        return listArticlesUnsafe(projectKey).stream().filter(a -> articleIdOrName.equals(a.name)).findFirst()
                .orElseThrow(() -> new NotFoundException("Article does not exist: " + projectKey + "." + articleIdOrName));
    }

    public String getArticlePayloadOrNull(String projectKey, String articleId) {
        return articlesDAO.getPayloadOrNull(projectKey, articleId);
    }

    /**
     * Creates an article named {@code name}, with the name as id (a number added if taken), and
     * places it in the taxonomy under {@code parent} (at the top when null). The first article
     * becomes the wiki's home.
     */
    public Article createArticle(String projectKey, String name, String parent, String payload) {
        require(StringUtils.isNotBlank(name), "Article name is empty");
        Wiki wiki = getWikiUnsafe(projectKey);
        Wiki.TaxonomyNode parentNode = null;
        if (parent != null) {
            // The parent is searched at any depth of the taxonomy; an article that exists in
            // storage but not in the taxonomy is refused.
            parentNode = findNode(wiki.taxonomy, parent);
            if (parentNode == null) throw new NotFoundException("Parent article is not in the wiki: " + parent);
        }
        // Slashes, backslashes and .. become underscores so the id stays a single file name, e.g.
        // a/b..c gives a_b_c.
        String baseId = name.replace('/', '_').replace('\\', '_').replace("..", "_");
        String id = baseId;
        // Appends _2, _3 and so on until the id is free, e.g. if Notes and Notes_2 exist, a new
        // Notes gets Notes_3.
        for (int i = 2; articlesDAO.exists(projectKey, id); i++) {
            id = baseId + "_" + i;
        }
        Article article = new Article();
        article.projectKey = projectKey;
        article.id = id;
        article.name = name;
        // An empty payload is still written, so every created article has an .md file.
        articlesDAO.save(article, payload != null ? payload : "");

        (parentNode != null ? parentNode.children : wiki.taxonomy).add(new Wiki.TaxonomyNode(id));
        // Only an empty home is filled, so the first article created becomes home and stays home
        // until it is deleted.
        if (wiki.homeArticleId == null) wiki.homeArticleId = id;
        // The new node is appended last among its siblings, and the article itself is already
        // saved before the wiki is written.
        setWiki(wiki);
        return article;
    }

    /** Saves the article, and its payload unless null. */
    public void saveArticle(Article article, String payload) {
        articlesDAO.save(article, payload);
    }

    /**
     * Deletes the article and takes it out of the taxonomy. Its children are deleted with it when
     * {@code withChildren}, else they take its place.
     */
    public void deleteArticle(String projectKey, String articleId, boolean withChildren) {
        // Fails for an unknown article before the taxonomy is touched.
        articlesDAO.getMandatory(projectKey, articleId);
        Wiki wiki = getWikiUnsafe(projectKey);
        List<String> deleted = new ArrayList<>();
        deleted.add(articleId);
        // With withChildren set, removeNode adds every descendant id to deleted; otherwise deleted
        // holds only articleId.
        removeNode(wiki.taxonomy, articleId, withChildren, deleted);
        for (String id : deleted) {
            // Checked because the taxonomy may list ids whose article is already gone.
            if (articlesDAO.exists(projectKey, id)) articlesDAO.delete(projectKey, id);
        }
        // The home is cleared, not moved, whenever it was deleted, including when it was a
        // descendant removed along with its parent.
        if (deleted.contains(wiki.homeArticleId)) wiki.homeArticleId = null;
        setWiki(wiki);
    }

    /**
     * Depth-first, pre-order search that returns the first node with that id, or null.
     */
    private static Wiki.TaxonomyNode findNode(List<Wiki.TaxonomyNode> nodes, String id) {
        for (Wiki.TaxonomyNode node : nodes) {
            if (id.equals(node.id)) return node;
            Wiki.TaxonomyNode found = findNode(node.children, id);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Within one list, only the first match is removed and the search of that list stops. A
     * removal deeper down does not stop the outer loops, so an id that appears in several branches
     * is removed from each.
     */
    private static void removeNode(List<Wiki.TaxonomyNode> nodes, String id, boolean withChildren, List<String> deleted) {
        for (int i = 0; i < nodes.size(); i++) {
            Wiki.TaxonomyNode node = nodes.get(i);
            if (id.equals(node.id)) {
                nodes.remove(i);
                if (withChildren) {
                    // Only the descendants are collected here; the caller has already put the
                    // node's own id in deleted.
                    collectIds(node.children, deleted);
                } else {
                    // Children are spliced in at the removed node's index and keep their order,
                    // e.g. removing B from [A, B(C, D), E] gives [A, C, D, E].
                    nodes.addAll(i, node.children);
                }
                return;
            }
            removeNode(node.children, id, withChildren, deleted);
        }
    }

    /**
     * Pre-order: each id is added before the ids of its descendants.
     */
    private static void collectIds(List<Wiki.TaxonomyNode> nodes, List<String> ids) {
        for (Wiki.TaxonomyNode node : nodes) {
            ids.add(node.id);
            collectIds(node.children, ids);
        }
    }

    /******** Uploads *********/

    File uploadsDir(String projectKey) {
        // Rejects keys containing a slash or .., which could otherwise point outside wiki-uploads.
        require(!projectKey.contains("/") && !projectKey.contains(".."), "Invalid project key");
        return ApplicationConfigurator.getFile("wiki-uploads", projectKey);
    }

    private File uploadFile(String projectKey, String uploadId, String suffix) {
        // Rejects ids containing separators or .., so the file stays in the project's uploads
        // directory.
        require(!uploadId.contains("/") && !uploadId.contains("\\") && !uploadId.contains(".."), "Invalid upload id");
        return new File(uploadsDir(projectKey), uploadId + suffix);
    }

    /**
     * Prepares the upload of a file to an article: the returned callable, run once the caller's
     * transaction is closed, stores the file and gives the attachment that points to it.
     */
    public Callable<Article.ArticleAttachment> handleUploadRequest(String projectKey, InputStream in, String filename, AuthCtx authCtx) {
        // Twelve random letters and digits, chosen now so that target is fixed before the callable
        // runs.
        String uploadId = RandomStringUtils.randomAlphanumeric(12);
        File target = uploadFile(projectKey, uploadId, "");
        // Only the last path element of the client's filename is kept for display; a blank name
        // shows the upload id instead.
        String displayName = StringUtils.isBlank(filename) ? uploadId : new File(filename).getName();
        // Nothing is written until the callable is called; the stream stays open until then and is
        // closed by the try block.
        return () -> {
            // Creates wiki-uploads/<KEY>/ on the first upload.
            Files.createDirectories(target.getParentFile().toPath());
            long size;
            try (InputStream is = in) {
                // Files.copy returns the number of bytes copied, which becomes the attachment's
                // size.
                size = Files.copy(is, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            logger.info("User " + authCtx.getIdentifier() + " uploaded " + displayName + " (" + size + " bytes) to the wiki of " + projectKey + " as " + uploadId);
            Article.ArticleAttachment att = new Article.ArticleAttachment();
            att.attachmentType = Article.ArticleAttachmentType.FILE;
            att.smartId = uploadId;
            att.details.addProperty("objectDisplayName", displayName);
            att.details.addProperty("size", size);
            // Guessed from the display name's extension, e.g. page.html gives text/html.
            att.details.addProperty("mimeType", guessMimeType(displayName));
            return att;
        };
    }

    /** Refuses files whose extension is in {@code dku.wikis.attachments.forbiddenExtensions} (comma-separated). */
    public void checkNewUploadedAttachmentFileExtension(String filename) {
        // The second argument is the default list, used when the parameter is unset.
        String forbidden = ApplicationConfigurator.getParams().getStringParam("dku.wikis.attachments.forbiddenExtensions", "exe,bat,cmd,com,scr,msi,js,vbs,jar");
        // The extension is the text after the last dot, lower-cased, e.g. Setup.EXE gives exe; a
        // null or dotless name gives an empty extension, which always passes.
        String ext = StringUtils.substringAfterLast(StringUtils.defaultString(filename), ".").toLowerCase();
        // Entries are split on commas with the spaces around them removed, so a list of exe, bat
        // matches bat.
        if (!ext.isEmpty() && Arrays.asList(forbidden.toLowerCase().split("\\s*,\\s*")).contains(ext)) {
            throw ErrorContext.iaef("Files of extension '%s' cannot be attached to an article", ext);
        }
    }

    /**
     * Expects an attachment from handleUploadRequest: details must hold mimeType and size,
     * otherwise get returns null and the call throws.
     */
    public void saveUploadMeta(String projectKey, Article.ArticleAttachment att, String filename, AuthCtx authCtx) throws Exception {
        UploadMeta meta = new UploadMeta();
        meta.uploadId = att.smartId;
        meta.originalFilename = filename;
        meta.mimeType = att.details.get("mimeType").getAsString();
        meta.size = att.details.get("size").getAsLong();
        meta.uploadedBy = authCtx.getIdentifier();
        meta.uploadedOn = System.currentTimeMillis();
        // Written straight to disk next to the uploaded file, outside the transaction.
        Files.writeString(uploadFile(projectKey, att.smartId, ".meta.json").toPath(), JSON.pretty(meta));
    }

    public File getUploadedFile(String projectKey, String uploadId) {
        File f = uploadFile(projectKey, uploadId, "");
        // Throws NotFoundException rather than returning a path with no file behind it.
        if (!f.isFile()) throw new NotFoundException("Uploaded file does not exist: " + projectKey + "." + uploadId);
        return f;
    }

    public UploadMeta getUploadMeta(String projectKey, String uploadId) throws Exception {
        File f = uploadFile(projectKey, uploadId, ".meta.json");
        if (!f.isFile()) throw new NotFoundException("Uploaded file does not exist: " + projectKey + "." + uploadId);
        return JSON.parse(Files.readString(f.toPath()), UploadMeta.class);
    }

    static String guessMimeType(String filename) {
        String mimeType = URLConnection.guessContentTypeFromName(filename);
        // Falls back to the generic binary type when the name gives no match.
        return mimeType != null ? mimeType : "application/octet-stream";
    }

    private static void require(boolean cond, String message) {
        if (!cond) throw ErrorContext.iae(message);
    }
}
