/*
 * Serves the public API for discussions attached to a project object, which the URL names by
 * project key, object type and object id. Every handler runs the same steps in order: check the
 * instance switch, parse the object type, reject dotted object ids, resolve the caller, and check
 * project privileges in a short read transaction before calling the discussions service. Handlers
 * for a single discussion also check that the stored discussion's type and id match the URL, so a
 * discussion id cannot be read or changed under another object's path. Results are written as
 * JSON.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.discussions.Discussion;
import com.daltetra.dip.discussions.DiscussionsCacheService;
import com.daltetra.dip.discussions.DiscussionsService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.InterestsService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.ErrorContext;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping("/publicapi/projects/{projectKey}/discussions/{objectType}/{objectId}")
public class PublicAPIDiscussionsController extends PublicAPIControllerBase {
    @Autowired private TransactionService transactionService;
    @Autowired private MetaAuthService authService;
    @Autowired private IPermissionsService permissionsService;
    /**
     * Used only by set, to pass on a change between open and closed.
     */
    @Autowired private DiscussionsCacheService discussionsCacheService;
    @Autowired private DiscussionsService discussionsService;
    /**
     * Called after create and reply with the caller's identifier and the discussed object.
     */
    @Autowired private InterestsService interestsService;


    @AuditedCall({"msgType", "discussions-list", "projectKey", "${projectKey}", "objectId", "${objectId}", "objectType", "${objectType}"})
    @RequestMapping(value="/", method= RequestMethod.GET)
    public void list(HttpServletRequest req, HttpServletResponse resp, @PathVariable("projectKey") String projectKey,  @PathVariable("objectType") String objectType, @PathVariable("objectId") String objectId) throws Exception {
        // Runs before anything else, so an instance with discussions switched off rejects the
        // request before any authentication or parsing.
        this.checkEnability();
        // Enum valueOf throws IllegalArgumentException for any name that is not a TaggableType
        // constant, so an unknown type fails here.
        ITaggingService.TaggableType taggableType = ITaggingService.TaggableType.valueOf(objectType);
        // Object ids containing a dot are refused outright, as the error text calls them foreign
        // objects.
        if (objectId.contains(".")) {
            throw ErrorContext.iae("Cannot get discussions for foreign object");
        }
        AuthCtx authCtx = this.authService.getTicketOrKey_NT(req);
        // The read transaction lives only for the privilege check; the discussion lookup below
        // runs after it has closed.
        try(Transaction t = transactionService.beginRead()){
            this.permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_DASHBOARDS);
        }

        // Getting the discussions for an object
        List<Discussion> discussions = this.discussionsService.getForObject(projectKey, null, taggableType, objectId);
        // Enrichment needs an open read transaction, so every discussion is enriched inside this
        // one shared transaction, and resetRepliesUnsafe is called on each right after.
        try(Transaction t = transactionService.beginRead()){
            for (Discussion c : discussions) {
                this.discussionsService.enrich(c);
                c.resetRepliesUnsafe();
            }
        }

        // Write out results
        writeJSON(resp, discussions);
    }
    

    @AuditedCall({"msgType", "discussions-create", "projectKey", "${projectKey}", "objectId", "${objectId}", "objectType", "${objectType}"})
    @RequestMapping(value="/", method= RequestMethod.POST)
    public void create(HttpServletRequest req, HttpServletResponse resp, @PathVariable("projectKey") String projectKey,  @PathVariable("objectType") String objectType, @PathVariable("objectId") String objectId) throws Exception {
        this.checkEnability();
        ITaggingService.TaggableType taggableType = ITaggingService.TaggableType.valueOf(objectType);
        if (objectId.contains(".")) {
            throw ErrorContext.iae("Cannot create discussions for foreign object");
        }
        AuthCtx authCtx = this.authService.getTicketOrKey_NT(req);
        // Creating needs the same READ_DASHBOARDS project privilege as reading.
        try(Transaction t = transactionService.beginRead()){
            this.permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_DASHBOARDS);
        }

        // The body is parsed into the small holder class below, so only its topic and reply fields
        // are taken from the request.
        NewDiscussionMeta ndm = this.getRequestBodyAs(req, NewDiscussionMeta.class);
        // Topic uses isBlank and reply uses isEmpty, so a topic of spaces only is refused while a
        // reply of spaces only passes.
        require(!StringUtils.isBlank(ndm.topic), "topic is missing");
        require(!StringUtils.isEmpty(ndm.reply), "reply is empty");

        Discussion discu = this.discussionsService.create(taggableType, projectKey, null, objectId, ndm.topic, ndm.reply, authCtx);
        // Runs only after the service has created the discussion, so a failed create throws before
        // the interests service is called.
        interestsService.addWatchIfNotExplicit_NT(authCtx.getIdentifier(), taggableType, projectKey, objectId, null);
        writeJSON(resp, discu);
    }

    /**
     * Request body for create: the first message's topic and text.
     */
    private class NewDiscussionMeta {
        String topic;
        String reply;
    }


    @AuditedCall({"msgType", "discussions-get", "projectKey", "${projectKey}", "objectId", "${objectId}", "objectType", "${objectType}", "discussionId","${discussionId}" })
    @RequestMapping(value="/{discussionId}", method= RequestMethod.GET)
    public void get(HttpServletRequest req, HttpServletResponse resp, @PathVariable("projectKey") String projectKey, @PathVariable("objectType") String objectType, @PathVariable("objectId") String objectId, @PathVariable("discussionId") String discussionId) throws Exception {
        this.checkEnability();

        ITaggingService.TaggableType taggableType = ITaggingService.TaggableType.valueOf(objectType);
        if (objectId.contains(".")) {
            throw ErrorContext.iae("Cannot get discussions for foreign object");
        }

        AuthCtx authCtx = this.authService.getTicketOrKey_NT(req);
        try(Transaction t = transactionService.beginRead()){
            this.permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_DASHBOARDS);
        }

        // Check that object is correct
        Discussion discussion = this.discussionsService.getDiscussion(projectKey, null, discussionId);
        // Enum constants are compared by identity, which holds for any two references to the same
        // constant.
        if(discussion.objectType != taggableType){
            throw ErrorContext.iaef("ObjectType does not match %s %s", discussion.objectType, taggableType.toString());
        }
        if(!discussion.objectId.equals(objectId)){
            throw ErrorContext.iaef("ObjectId does not match %s %s", discussion.objectId, objectId);
        }

        // Unlike list, the single discussion is enriched and written without a resetRepliesUnsafe
        // call.
        try(Transaction t = transactionService.beginRead()){
            this.discussionsService.enrich(discussion);
        }
        // Write out results
        writeJSON(resp, discussion);
    }
    

    @AuditedCall({"msgType", "discussions-set", "projectKey", "${projectKey}", "objectId", "${objectId}", "objectType", "${objectType}", "discussionId","${discussionId}" })
    @RequestMapping(value="/{discussionId}", method= RequestMethod.PUT)
    public void set(HttpServletRequest req, HttpServletResponse resp, @PathVariable("projectKey") String projectKey, @PathVariable("objectType") String objectType, @PathVariable("objectId") String objectId, @PathVariable("discussionId") String discussionId) throws Exception {
        this.checkEnability();

        ITaggingService.TaggableType taggableType = ITaggingService.TaggableType.valueOf(objectType);
        if (objectId.contains(".")) {
            throw ErrorContext.iae("Cannot update discussions for foreign object");
        }
        AuthCtx authCtx = this.authService.getTicketOrKey_NT(req);
        try(Transaction t = transactionService.beginRead()){
            this.permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_DASHBOARDS);
        }

        // Check that object belongs to the appropriate URL
        Discussion discussion = this.discussionsService.getDiscussion(projectKey, null, discussionId);
        if(discussion.objectType != taggableType){
            throw ErrorContext.iaef("ObjectType does not match %s %s", discussion.objectType, taggableType.toString());
        }
        if(!discussion.objectId.equals(objectId)){
            throw ErrorContext.iaef("ObjectId does not match %s %s", discussion.objectId, objectId);
        }

        // The whole edited discussion comes from the body; the checks below bind it to the URL and
        // to the caller before anything is saved.
        Discussion editedDiscussion = this.getRequestBodyAs(req, Discussion.class);


        // If someone tries to close or reopen the discussion, check that they do it in their own name
        if (discussion.closedOn != editedDiscussion.closedOn || !discussion.closedBy.equals(editedDiscussion.closedBy)) {
            // Example: caller u1 sending closedBy u2 is refused, while closedBy u1 or a blank
            // closedBy passes.
            if (StringUtils.isNotBlank(editedDiscussion.closedBy) && !authCtx.getIdentifier().equals(editedDiscussion.closedBy)) {
                throw ErrorContext.iaef("You are trying to close a discussion but you specified someone else %s", editedDiscussion.closedBy);
            }
            
            // If reopening the discussion clear closing information
            if (StringUtils.isBlank(editedDiscussion.closedBy)) {
                // Reopening is a blank closedBy, and closedOn is then forced to 0; if the stored
                // closedOn was, say, 1700, the two now differ and the cache update below runs with
                // closed set to false.
                editedDiscussion.closedOn = 0;
            }
        }
        
        // Check provided project key
        if (!projectKey.equals(editedDiscussion.projectKey)) {
            throw ErrorContext.iaef("Project key does not match with URL %s %s", editedDiscussion.projectKey, projectKey);
        }
        // Check provided discussion id and object
        if (!discussionId.equals(editedDiscussion.id)) {
            throw ErrorContext.iaef("Discussion id does not match with URL %s %s", editedDiscussion.id, discussionId);
        }
        if (editedDiscussion.objectType != discussion.objectType || !discussion.objectId.equals(editedDiscussion.objectId)) {
            throw ErrorContext.iaef("Object does not match with URL %s %s", editedDiscussion.objectType, editedDiscussion.objectId);
        }
        // By this point the body's project key equals the URL's, so this repeats the earlier
        // privilege check on the same project.
        try(Transaction t = transactionService.beginRead()){
            this.permissionsService.checkProjectPrivileges(authCtx, editedDiscussion.projectKey, Privileges.ProjectLevelPrivilegeType.READ_DASHBOARDS);
        }

        // Setting the discussion
        this.discussionsService.setDiscussion(editedDiscussion, authCtx);

        // If the closed/opened status has changed, report change
        if (discussion.closedOn != editedDiscussion.closedOn) {
            // Update the cache
            this.discussionsCacheService.close_NT(new TaggableObjectsService.TaggableObjectRef(projectKey, discussion.objectType, discussion.objectId, discussion.workspaceKey), discussionId, editedDiscussion.closedOn > 0);
        }

        // Write out results, without enriching them
        writeJSON(resp, this.discussionsService.getDiscussion(editedDiscussion.projectKey, null, editedDiscussion.id));
    }
    


    @AuditedCall({"msgType", "discussions-reply", "projectKey", "${projectKey}", "objectId", "${objectId}", "objectType", "${objectType}", "discussionId","${discussionId}" })
    @RequestMapping(value="/{discussionId}/replies/", method= RequestMethod.POST)
    public void reply(HttpServletRequest req, HttpServletResponse resp, @PathVariable("projectKey") String projectKey, @PathVariable("objectType") String objectType, @PathVariable("objectId") String objectId, @PathVariable("discussionId") String discussionId) throws Exception {
        this.checkEnability();

        ITaggingService.TaggableType taggableType = ITaggingService.TaggableType.valueOf(objectType);
        if (objectId.contains(".")) {
            throw ErrorContext.iae("Cannot reply to discussions for foreign object");
        }
        AuthCtx authCtx = this.authService.getTicketOrKey_NT(req);
        try(Transaction t = transactionService.beginRead()){
            this.permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_DASHBOARDS);
        }

        // Check that object belongs to the appropriate URL
        Discussion discussion = this.discussionsService.getDiscussion(projectKey, null, discussionId);
        if(discussion.objectType != taggableType){
            throw ErrorContext.iaef("ObjectType does not match %s %s", discussion.objectType, taggableType.toString());
        }
        if(!discussion.objectId.equals(objectId)){
            throw ErrorContext.iaef("ObjectId does not match %s %s", discussion.objectId, objectId);
        }


        // Unlike create, the reply text is passed to the service without a blank or empty check
        // here.
        NewReplyMeta nrm = this.getRequestBodyAs(req, NewReplyMeta.class);

        // The object type and id come from the URL, which were just checked against the stored
        // discussion.
        this.discussionsService.reply(taggableType, projectKey, null, objectId, discussionId, null, nrm.reply, authCtx);
        interestsService.addWatchIfNotExplicit_NT(authCtx.getIdentifier(), taggableType, projectKey, objectId, null);

        // Write out results, without enriching them

        writeJSON(resp, this.discussionsService.getDiscussion(discussion.projectKey, null, discussion.id));
    }

    /**
     * Request body for reply: the reply text only.
     */
    private class NewReplyMeta {
        String reply;
    }

    /**
     * Guards all five handlers, reads included, although the message speaks of writes.
     */
    private void checkEnability() {
        // When the parameter is not set the default is true, so discussions are on unless the
        // configuration turns them off.
        if (!ApplicationConfigurator.getParams().getBoolParam("dku.catalog.discussions.enabled", true)) {
            throw new IllegalArgumentException("Discussions writes were disabled in the instance configuration");
        }
    }
}
