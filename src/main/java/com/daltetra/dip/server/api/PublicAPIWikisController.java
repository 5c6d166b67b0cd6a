/*
 * Serves public REST endpoints for a project's wiki: the wiki object itself, its articles with
 * their text payloads, and files attached to articles. Reads run in a read transaction. Writes
 * resolve the auth context before any transaction, open a write transaction as that logged-in
 * user, check WRITE_CONF inside it, save, re-read the stored state and commit, then return that
 * state as JSON. Uploads run in three steps: a read transaction checks privileges and prepares a
 * callable, the callable stores the file outside any transaction, and a write transaction appends
 * the resulting attachment to the article. Downloads stream the stored file with caching headers
 * and answer 304 when the client's copy is current.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.MimeTypesSecurity;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.wikis.Article;
import com.daltetra.dip.wikis.Wiki;
import com.daltetra.dip.wikis.WikisService;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;

@Controller
@RequestMapping("/publicapi/projects/{projectKey}/wiki")
public class PublicAPIWikisController extends PublicAPIControllerBase {

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private MetaAuthService authService;

    @Autowired
    private IPermissionsService permissionsService;


    @Autowired
    private WikisService wikisService;


    /******** Wiki's *********/
    @AuditedCall({"msgType", "wiki-get", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/", method = RequestMethod.GET)
    public void get(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        Wiki wiki;
        // The wiki is fetched under READ_CONF inside the transaction and serialized after it
        // closes.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            wiki = wikisService.getWikiUnsafe(projectKey);
        }
        writeJSON(resp, wiki);
    }

    @AuditedCall({"msgType", "wiki-set", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/", method = RequestMethod.PUT)
    public void set(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        Wiki wiki = getRequestBodyAs(req, Wiki.class);
        // The null check comes first because the next requirement calls equals on the same field.
        require(wiki.projectKey != null, "Required field 'projectKey' is missing.");
        require(wiki.projectKey.equals(projectKey), "Wiki projectKey does not match the requested URL");

        Wiki ret;
        // The auth context is resolved before the transaction because the write transaction is
        // opened as that logged-in user.
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            wikisService.setWiki(wiki);
            // The response is the wiki as re-read after saving, not the request body echoed back.
            ret = wikisService.getWikiUnsafe(projectKey);
            t.commit("Updated wiki for project " + projectKey);
        }
        writeJSON(resp, ret);
    }


    /******** Articles *********/
    @AuditedCall({"msgType", "article-create", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/", method = RequestMethod.POST)
    public void createArticle(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        ArticleCreationInfo articleCreationInfo = getRequestBodyAs(req, ArticleCreationInfo.class);
        require(articleCreationInfo.projectKey != null, "Required field 'projectKey' is missing.");
        // projectKey and name are required, while parent may be null. The null checks precede the
        // equals call on projectKey.
        require(articleCreationInfo.name != null, "Required field 'name' is missing.");
        require(articleCreationInfo.projectKey.equals(projectKey), "Article projectKey does not match the requested URL");

        ArticleAndPayload ret = new ArticleAndPayload();
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            // The new article is created under the given name and parent, and its payload is then
            // read back by the id the service assigned.
            ret.article = wikisService.createArticle(articleCreationInfo.projectKey, articleCreationInfo.name, articleCreationInfo.parent, null);
            ret.payload = wikisService.getArticlePayloadOrNull(articleCreationInfo.projectKey, ret.article.id);
            // The commit message combines the article's full id and display name.
            t.commitV("Created article %s (%s)", ret.article.getFullId(), ret.article.getDisplayName());
        }
        writeJSON(resp, ret);
    }

    @AuditedCall({"msgType", "article-get", "projectKey", "${projectKey}", "articleId", "${articleId}"})
    @RequestMapping(value = "/{articleId:.+}", method = RequestMethod.GET)
    public void getArticle(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String articleId) throws Exception {
        ArticleAndPayload articleAndPayload = new ArticleAndPayload();
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            articleAndPayload.article = wikisService.getSmartArticleMandatoryUnsafe(projectKey, articleId);
            // The article is mandatory, but its payload may be null when none is stored.
            articleAndPayload.payload = wikisService.getArticlePayloadOrNull(projectKey, articleAndPayload.article.id);
        }
        writeJSON(resp, articleAndPayload);
    }

    @AuditedCall({"msgType", "article-set", "projectKey", "${projectKey}", "articleId", "${articleId}"})
    @RequestMapping(value = "/{articleId:.+}", method = RequestMethod.PUT)
    public void setArticle(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String articleId, @RequestBody ArticleAndPayload articleAndPayload) throws Exception {
        // The article must be present before its fields are checked. Blank projectKey or id values
        // are rejected as missing.
        require(articleAndPayload.article != null, "Required field 'article' is missing.");
        require(!StringUtils.isBlank(articleAndPayload.article.projectKey), "Required field 'article.projectKey' is missing.");
        require(!StringUtils.isBlank(articleAndPayload.article.id), "Required field 'article.id' is missing.");
        require(articleAndPayload.article.projectKey.equals(projectKey), "Article projectKey does not match the requested URL");
        // Because the id must equal the path, this endpoint cannot rename: PUT .../wiki/Home with
        // "id":"Start" is rejected.
        require(articleAndPayload.article.id.equals(articleId), "Article id does not match the requested URL (renaming forbidden)");

        ArticleAndPayload ret = new ArticleAndPayload();
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            // This acts as an upsert: a missing article is first created using the path id as its
            // name, then overwritten with the body's article and payload.
            if (wikisService.getArticleOrNullUnsafe(projectKey, articleId) == null) {
                wikisService.createArticle(projectKey, articleId, null, null);
            }
            wikisService.saveArticle(articleAndPayload.article, articleAndPayload.payload);
            // The response reflects the stored article and payload after the save, not the request
            // body.
            ret.article = wikisService.getSmartArticleMandatoryUnsafe(projectKey, articleId);
            ret.payload = wikisService.getArticlePayloadOrNull(projectKey, ret.article.id);
            t.commitV("Updated article %s (%s)", ret.article.getFullId(), ret.article.getDisplayName());
        }
        writeJSON(resp, ret);
    }

    @AuditedCall({"msgType", "article-upload", "projectKey", "${projectKey}", "articleId", "${articleId}"})
    @RequestMapping(value = "/{articleId:.+}/upload", method = RequestMethod.POST)
    public void upload(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey, @PathVariable String articleId, @RequestParam MultipartFile file) throws Exception {
        // One auth context serves the read-phase check, the upload handler, the metadata save and
        // the write transaction.
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        Callable<Article.ArticleAttachment> callableUploadHandler;
        try (Transaction t = transactionService.beginRead()) {
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            // Save check to RO transaction to avoid going to RW transaction too quickly
            callableUploadHandler = wikisService.handleUploadRequest(projectKey, file.getInputStream(), file.getOriginalFilename(), authCtx);
        }
        // The extension check runs after the read transaction and before the callable, so a
        // rejected extension stops the upload before any file is stored.
        wikisService.checkNewUploadedAttachmentFileExtension(file.getOriginalFilename());
        // The callable does the actual storing outside any transaction and yields the attachment
        // record.
        Article.ArticleAttachment att = callableUploadHandler.call();
        // Upload metadata, including the original file name, is saved before the article is
        // touched, still outside a transaction.
        wikisService.saveUploadMeta(projectKey, att, file.getOriginalFilename(), authCtx);
        Article article;
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            // The article must exist. The new attachment is appended to its list and the article
            // is saved with a null payload.
            article = wikisService.getArticleMandatory(projectKey, articleId);
            article.attachments.add(att);
            wikisService.saveArticle(article, null);
            t.commit("Uploaded file to article " + article.getFullId());
        }
        // The response is the updated article, including the new attachment.
        writeJSON(resp, article);
    }

    @AuditedCall({"msgType", "article-upload-get", "projectKey", "${projectKey}", "articleId", "${articleId}", "uploadId", "${uploadId}"})
    @RequestMapping(value = "/{articleId:.+}/uploads/{uploadId:.+}", method = RequestMethod.GET)
    public void getUploadedFile(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey,
            @PathVariable String articleId, @PathVariable String uploadId) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        File file;
        WikisService.UploadMeta meta;
        try(Transaction t = transactionService.beginRead()){
            if(projectKey != null) {
                // Downloading an upload requires READ_DASHBOARDS, whereas the other read endpoints
                // here require READ_CONF.
                permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_DASHBOARDS);
            }
            // Both the file and its metadata are looked up by project and upload id inside the
            // read transaction. Headers and streaming happen after it closes.
            file = wikisService.getUploadedFile(projectKey, uploadId);
            meta = wikisService.getUploadMeta(projectKey, uploadId);
        }

        resp.setDateHeader("Last-Modified", file.lastModified());
        resp.setContentType(meta.mimeType);
        // MIME types not accepted for inline display are sent with an attachment disposition, so
        // the browser downloads them instead of rendering them.
        if (!MimeTypesSecurity.isSafeForInlineContentDisposition(meta.mimeType)) {
            resp.setHeader("Content-Disposition", "attachment");
        }
        // Clients may cache the response for 60 seconds (60000 ms) from the time of the request.
        resp.addDateHeader("Expires", System.currentTimeMillis() + 60000L);

        // The servlet API returns -1 when the header is absent, so such a request gets the full
        // file. HTTP dates are to the second, so the file time is cut to the second to compare.
        long ifModifiedSince = req.getDateHeader("If-Modified-Since");
        // Example: a file time of 12750 ms is cut to 12000. A header of 12000 gives 304 with no
        // body, while a header of 11000 sends the whole file.
        if (file.lastModified() / 1000 * 1000 <= ifModifiedSince) {
            resp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
        } else {
            // try-with-resources closes the file stream after the whole file has been copied to
            // the response output.
            try (FileInputStream inputStream = new FileInputStream(file)) {
                IOUtils.copy(inputStream, resp.getOutputStream());
            }
        }
    }

    @AuditedCall({"msgType", "article-delete", "projectKey", "${projectKey}", "articleId", "${articleId}"})
    @RequestMapping(value = "/{articleId:.+}", method = RequestMethod.DELETE)
    public void deleteArticle(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String articleId) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try(RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)){
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            // Deletion and its commit happen within one write transaction under WRITE_CONF.
            wikisService.deleteArticle(projectKey, articleId, false);
            t.commit("Deleted article " + projectKey + "." + articleId);
        }
        // For project PROJ and article Page, the reply message reads "Deleted article PROJ.Page".
        writeMessage(resp, "Deleted article %s.%s", projectKey, articleId);
    }


    /******** DTOs *********/
    public static class ArticleCreationInfo {
        public String projectKey;
        public String name;
        public String parent;
    }

    /**
     * Serves as both request and response body for the article endpoints, pairing the article
     * metadata with its text payload. The payload may be null.
     */
    public static class ArticleAndPayload {
        public Article article;
        public String payload;
    }
}
