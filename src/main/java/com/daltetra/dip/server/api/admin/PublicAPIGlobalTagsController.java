/*
 * Exposes admin REST endpoints that list, read, create, edit and delete global tag categories and
 * the tags inside them, all kept in one general settings object. Each handler first builds a
 * ReadContext or ReadWriteContext, which resolves the caller, checks admin rights and loads the
 * settings. Handlers then edit the loaded category list in place, and write handlers persist the
 * whole settings object through save. Renames and deletions that touch existing usages build a map
 * from old "category:tag" keys to GlobalTagUpdate targets and pass it to
 * updateGlobalTagsForProjects, which rewrites every project before the settings are saved. Static
 * helpers validate tag lists, deletion modes and appliesTo strings, and fill in missing colors
 * with random hex codes.
 */
package com.daltetra.dip.server.api.admin;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO.GlobalTag;
import com.daltetra.dip.dao.GeneralSettingsDAO.GlobalTagCategory;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggingService;
import com.daltetra.dip.server.services.TaggingService.GlobalTagUpdate;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.ErrorContext;
import com.google.common.base.Joiner;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Controller that manages global tags used to tag DSS objects
 */
@Controller
@RequestMapping("/publicapi/admin/global-tag-categories")
public class PublicAPIGlobalTagsController extends PublicAPIControllerBase {

    /**
     * Request body for creating or editing a category. Any field left null means "not given":
     * create falls back to defaults, and update leaves that part of the category unchanged.
     */
    public static class GlobalTagCategoryDTO {
        public String name;

        /**
         * Used as given, never copied: create stores this list object directly in the category
         * after filling in missing colors, and update swaps it in whole.
         */
        public List<GeneralSettingsDAO.GlobalTag> globalTags;

        /**
         * Raw strings, parsed case-insensitively by validateAppliesTo into non-fake TaggableType
         * values. Unknown or blank entries reject the request.
         */
        public List<String> appliesTo;
    }

    /**
     * Built once when the class loads and unmodifiable. validateAppliesTo copies it before handing
     * it out, so a stored category never holds this shared list.
     */
    static final List<ITaggingService.TaggableType> APPLIES_TO_VALUES = getAppliesToValues();

    @Autowired
    private MetaAuthService authService;
    @Autowired
    private IPermissionsService permissionsService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private GeneralSettingsDAO generalSettingsDAO;
    @Autowired
    private TaggingService taggingService;
    @Autowired
    private ProjectsService projectsService;

    // List all global tag categories
    @AuditedCall(value = {
            "msgType", "publicapi-global-tag-categories-list"
    })
    @RequestMapping(value = "", method = RequestMethod.GET)
    public void listGlobalTagCategories(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // The context constructor runs the admin check, so listing fails before anything is
        // written when the caller is not an admin.
        ReadContext context = new ReadContext(req);
        writeJSON(resp, context.globalTagsCategories);
    }

    // Get a global tag category
    @AuditedCall(value = {
            "msgType", "publicapi-global-tag-category-get",
            "categoryName", "${categoryName}"
    })
    @RequestMapping(value = "/{categoryName}", method = RequestMethod.GET)
    public void getGlobalTagCategory(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String categoryName
    ) throws Exception {
        ReadContext context = new ReadContext(req);
        // Exact, case-sensitive match on the category name. If several categories share a name,
        // the first one in the list wins.
        GeneralSettingsDAO.GlobalTagCategory category = context.getCategoryByName(categoryName);
        if (category == null) {
            throw new NotFoundException(String.format("Global tag category with name %s does not exist", categoryName));
        }
        writeJSON(resp, category);
    }

    // Create a global tag category
    @AuditedCall(value = {
            "msgType", "publicapi-global-tag-category-create"
    })
    @RequestMapping(value = "", method = RequestMethod.POST)
    public @ResponseBody GeneralSettingsDAO.GlobalTagCategory createGlobalTagCategory(
            HttpServletRequest req, HttpServletResponse resp,
            @RequestBody GlobalTagCategoryDTO dto
    ) throws Exception {
        // Validation runs before the context is built, so a blank name or a bad tag list is
        // rejected before authentication and before the settings are loaded.
        String categoryName = dto.name;
        require(StringUtils.isNotBlank(categoryName), "Required field 'name' is missing.");
        if (dto.globalTags != null) {
            validateTagList(dto.globalTags);
        }

        ReadWriteContext rwContext = new ReadWriteContext(req);

        // Only names are compared, and the match is case-sensitive, so "Env" and "env" can exist
        // side by side.
        if (rwContext.getCategoryByName(categoryName) != null) {
            throw ErrorContext.iaef("Global tag category %s already exists", categoryName);
        }

        GeneralSettingsDAO.GlobalTagCategory category = new GeneralSettingsDAO.GlobalTagCategory();
        category.name = categoryName;
        // A null list becomes an empty list, so later code such as createGlobalTag can add to
        // category.globalTags without a null check.
        category.globalTags = dto.globalTags == null ? new ArrayList<>() : dto.globalTags;
        // A null appliesTo means the category applies to every non-fake taggable type. An empty
        // list gives an empty appliesTo.
        category.appliesTo = validateAppliesTo(dto.appliesTo);
        // Fills only blank colors, in place, so any explicit colors sent by the client are kept.
        generateMissingColors(category.globalTags);

        // globalTagsCategories is the same list object held by the loaded settings, so adding to
        // it is what save later persists.
        rwContext.globalTagsCategories.add(category);
        rwContext.save("Created global tag category: " + categoryName);
        return category;
    }

    // Edit global tag category
    @AuditedCall(value = {
            "msgType", "publicapi-global-tag-category-edit",
            "categoryName", "${categoryName}"
    })
    @RequestMapping(value = "/{categoryName}", method = RequestMethod.PUT)
    @ResponseStatus(HttpStatus.OK)
    public void updateGlobalTagCategory(
            HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String categoryName,
            @RequestBody GlobalTagCategoryDTO dto
    ) throws Exception {
        ReadWriteContext rwContext = new ReadWriteContext(req);
        GeneralSettingsDAO.GlobalTagCategory category = rwContext.getCategoryByName(categoryName);
        if (category == null) {
            throw new NotFoundException(String.format("Global tag category with name %s does not exist", categoryName));
        }

        // appliesTo is parsed before anything changes, so an invalid value fails the request
        // before the rename reaches any project.
        List<ITaggingService.TaggableType> newAppliesTo = dto.appliesTo == null ? null : validateAppliesTo(dto.appliesTo);
        String newName = dto.name;
        // A blank name, or the same name, means no rename, and no project is touched.
        if (StringUtils.isNotBlank(newName) && !newName.equals(categoryName)) {
            if (rwContext.getCategoryByName(newName) != null) {
                throw ErrorContext.iaef("Cannot rename global tag category %s to %s, a category with this name already exist", categoryName, newName);
            }
            // The in-memory rename happens before the project update, but it is only persisted by
            // the save at the end.
            category.name = newName;

            // Update global tag usage on objects
            Map<String, GlobalTagUpdate> globalTagsToUpdate = buildTagsToUpdateFromCategoryChange(category.globalTags, categoryName, newName, false);
            // Uses the category's current tag list, before dto.globalTags replaces it below.
            // Example: renaming "Env" that holds "prod" maps "Env:prod" to "NewEnv:prod".
            updateGlobalTagsForProjects(rwContext.authCtx, globalTagsToUpdate);
        }
        if(dto.appliesTo != null) {
            category.appliesTo = newAppliesTo;
        }
        if(dto.globalTags != null) {
            // Only the category definition is replaced; tag usage on objects is not updated here
            category.globalTags = dto.globalTags;
        }

        // If updateGlobalTagsForProjects threw above, this save is never reached, and the projects
        // already committed keep their changes.
        rwContext.save("Updated global category");
    }

    // Modes are
    // keep: tags using the deleted category or tag are left as they are
    // remove: usages of the deleted tags are removed from objects
    // reassign: usages are moved to the category or tag given by 'reassignTo'
    public enum DeletionMode {
        KEEP,
        REMOVE,
        REASSIGN,
    }

    // Delete global tag category
    @AuditedCall(value = {
            "msgType", "publicapi-global-tag-category-delete",
            "categoryName", "${categoryName}"
    })
    @RequestMapping(value = "/{categoryName}", method = RequestMethod.DELETE)
    public void deleteGlobalTagCategory(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String categoryName,
            @RequestParam(defaultValue = "keep") String deletionMode,
            @RequestParam(defaultValue = "") String reassignTo
    ) throws Exception {
        // Runs before the context is built, so a bad mode or a missing reassignTo is rejected
        // first.
        DeletionMode mode = validateDeletionMode(deletionMode, reassignTo);
        if (mode == DeletionMode.REASSIGN && Objects.equals(categoryName, reassignTo)) {
            throw new IllegalArgumentException("Invalid reassignTo value: it cannot be the same than the category to delete.");
        }

        ReadWriteContext rwContext = new ReadWriteContext(req);
        GeneralSettingsDAO.GlobalTagCategory category = rwContext.getCategoryByName(categoryName);
        if (category == null) {
            throw new NotFoundException(String.format("Global tag category with name %s does not exist", categoryName));
        }
        // Looked up in every mode. With the default empty reassignTo this is normally null, and it
        // is used only in REASSIGN.
        GeneralSettingsDAO.GlobalTagCategory reassignToCategory = rwContext.getCategoryByName(reassignTo);
        Set<String> reassignCategoryExistingTags = new HashSet<>();
        if (mode == DeletionMode.REASSIGN) {
            if(reassignToCategory == null) {
                throw new NotFoundException(String.format("Global tag category with name %s does not exist", reassignTo));
            }

            // Target tag names are collected up front so the merge below skips tags the target
            // already has.
            for (GlobalTag globalTag : reassignToCategory.globalTags) {
                reassignCategoryExistingTags.add(globalTag.name);
            }
        }

        if (mode == DeletionMode.REMOVE || mode == DeletionMode.REASSIGN) {
            if (mode == DeletionMode.REASSIGN) {
                // Point the deleted category's tags to the target category
                category.name = reassignToCategory.name;
            }
            // For REMOVE the name is unchanged and removeUsage is true, so every "category:tag"
            // usage is stripped. For REASSIGN removeUsage is false.
            Map<String, GlobalTagUpdate> globalTagsToUpdate = buildTagsToUpdateFromCategoryChange(category.globalTags, categoryName, category.name, mode == DeletionMode.REMOVE);
            updateGlobalTagsForProjects(rwContext.authCtx, globalTagsToUpdate);

            if (mode == DeletionMode.REASSIGN) {
                // Tags missing from the target are appended to it, so the reassigned usages point
                // to tags that exist. When a name clashes, the target's own tag and color are
                // kept.
                for (GlobalTag globalTag : category.globalTags) {
                    if (!reassignCategoryExistingTags.contains(globalTag.name)) {
                        reassignToCategory.globalTags.add(globalTag);
                    }
                }
            }
        }
        // KEEP reaches here directly: the category definition goes away while usages on objects
        // stay as they are.
        rwContext.globalTagsCategories.remove(category);
        rwContext.save("Deleted global tag category " + categoryName);
    }

    // Get global tag from category
    @AuditedCall(value = {
            "msgType", "publicapi-global-tag-category-get",
            "categoryName", "${categoryName}",
            "tagName", "${tagName}"
    })
    @RequestMapping(value = "/{categoryName}/tags/{tagName}", method = RequestMethod.GET)
    public void getGlobalTag(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String categoryName,
            @PathVariable String tagName
    ) throws Exception {
        ReadContext context = new ReadContext(req);

        GeneralSettingsDAO.GlobalTagCategory category = context.getCategoryByName(categoryName);
        if (category == null) {
            throw new NotFoundException(String.format("Global tag category %s does not exist", categoryName));
        }
        // Tag lookup is scoped to this category and is case-sensitive.
        GeneralSettingsDAO.GlobalTag tag = getGlobalTagByName(category, tagName);
        if (tag == null) {
            throw new NotFoundException(String.format("Global tag with category %s and name %s does not exist", categoryName, tagName));
        }
        writeJSON(resp, tag);
    }

    // Create global tag in category
    @AuditedCall(value = {
            "msgType", "publicapi-global-tag-create",
            "categoryName", "${categoryName}"
    })
    @RequestMapping(value = "/{categoryName}/tags", method = RequestMethod.POST)
    public @ResponseBody GeneralSettingsDAO.GlobalTag createGlobalTag(
            HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String categoryName,
            @RequestBody GeneralSettingsDAO.GlobalTag newGlobalTag
    ) throws Exception {
        require(StringUtils.isNotBlank(newGlobalTag.name), "Required field 'name' is missing.");

        // A blank color gets a random one. A non-blank color is stored as sent, without any format
        // check.
        if(StringUtils.isBlank(newGlobalTag.color)) {
            newGlobalTag.color = generateGlobalTagColor();
        }

        ReadWriteContext rwContext = new ReadWriteContext(req);
        GeneralSettingsDAO.GlobalTagCategory category = rwContext.getCategoryByName(categoryName);
        if (category == null) {
            throw new NotFoundException(String.format("Global tag category %s does not exist", categoryName));
        }
        // Duplicates are checked only within this category, so the same tag name may exist in
        // other categories.
        GeneralSettingsDAO.GlobalTag globalTag = getGlobalTagByName(category, newGlobalTag.name);
        if (globalTag != null) {
            throw ErrorContext.iaef("Global tag %s already exists in category %s", newGlobalTag.name, categoryName);
        }

        // The request object itself is stored and returned, so the response echoes the stored tag,
        // including any generated color.
        category.globalTags.add(newGlobalTag);
        rwContext.save(String.format("Created global tag %s:%s", categoryName, newGlobalTag.name));
        return newGlobalTag;
    }

    // Edit global tag in category
    @AuditedCall(value = {
            "msgType", "publicapi-global-tag-edit",
            "categoryName", "${categoryName}",
            "tagName", "${tagName}"
    })
    @RequestMapping(value = "/{categoryName}/tags/{tagName}", method = RequestMethod.PUT)
    @ResponseStatus(HttpStatus.OK)
    public void updateGlobalTag(
            HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String categoryName,
            @PathVariable String tagName,
            @RequestBody GlobalTag globalTagUpdate
    ) throws Exception {
        ReadWriteContext rwContext = new ReadWriteContext(req);
        GeneralSettingsDAO.GlobalTagCategory category = rwContext.getCategoryByName(categoryName);
        if (category == null) {
            throw new NotFoundException(String.format("Global tag category %s does not exist", categoryName));
        }

        GlobalTag tag = getGlobalTagByName(category, tagName);
        if (tag == null) {
            throw new NotFoundException(String.format("Global tag %s does not exist in category %s", tagName, categoryName));
        }

        // Finding a tag whose name equals the current tagName is allowed, because that is the tag
        // being edited. Any other match means the new name is taken.
        GlobalTag renameTag = getGlobalTagByName(category, globalTagUpdate.name);
        if(renameTag != null && !Objects.equals(renameTag.name, tagName)) {
            throw ErrorContext.iaef("Cannot rename global tag %s in category %s to %s, a tag with this name already exist in the category", tagName, categoryName, globalTagUpdate.name);
        }

        // Must run before tag.name and tag.color are overwritten. It reads the original name for
        // the key, and it fills null name or color in globalTagUpdate with the original values.
        Map<String, GlobalTagUpdate> globalTagsToUpdate = buildTagsToUpdateFromTagChange(categoryName, tag, globalTagUpdate, false);

        // After the builder's null-filling, a body that omits name or color keeps that field
        // unchanged.
        tag.name = globalTagUpdate.name;
        tag.color = globalTagUpdate.color;

        // Only a rename touches projects. A color-only change updates the definition alone.
        if(!Objects.equals(globalTagUpdate.name, tagName)) {
            updateGlobalTagsForProjects(rwContext.authCtx, globalTagsToUpdate);
        }

        rwContext.save(String.format("Updated global tag %s:%s", categoryName, tagName));
    }

    // Delete global tag in category
    @AuditedCall(value = {
            "msgType", "publicapi-global-tag-delete",
            "categoryName", "${categoryName}",
            "tagName", "${tagName}"
    })
    @RequestMapping(value = "/{categoryName}/tags/{tagName}", method = RequestMethod.DELETE)
    public void deleteGlobalTag(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String categoryName,
            @PathVariable String tagName,
            @RequestParam(defaultValue = "keep") String deletionMode,
            @RequestParam(defaultValue = "") String reassignTo
    ) throws Exception {
        DeletionMode mode = validateDeletionMode(deletionMode, reassignTo);
        // Reassigning is confined to tags of the same category, so only the tag name is compared
        // here.
        if (mode == DeletionMode.REASSIGN && Objects.equals(tagName, reassignTo)) {
            throw new IllegalArgumentException("Invalid reassignTo value: it cannot be the same than the tag to delete.");
        }

        ReadWriteContext context = new ReadWriteContext(req);
        GeneralSettingsDAO.GlobalTagCategory category = context.getCategoryByName(categoryName);
        if (category == null) {
            throw new NotFoundException(String.format("Global tag category with name %s does not exist", categoryName));
        }
        GlobalTag tag = getGlobalTagByName(category, tagName);
        if (tag == null) {
            throw new NotFoundException(String.format("Global tag with name %s in category %s does not exist", tagName, categoryName));
        }
        GlobalTag reassignToTag = getGlobalTagByName(category, reassignTo);
        if(mode == DeletionMode.REASSIGN && reassignToTag == null) {
            throw new NotFoundException(String.format("Cannot reassign tag %s to %s, tag does not exist in category %s", tagName, reassignTo, categoryName));
        }

        if (mode == DeletionMode.REMOVE || mode == DeletionMode.REASSIGN) {
            // REMOVE keeps the same name and sets removeUsage. REASSIGN points usages to the
            // target, e.g. "Env:old" becomes "Env:new", carrying the deleted tag's color.
            String newTagName = mode == DeletionMode.REASSIGN ? reassignToTag.name : tag.name;
            GlobalTag globalTagUpdate = new GlobalTag();
            globalTagUpdate.name = newTagName;
            globalTagUpdate.color = tag.color;
            Map<String, GlobalTagUpdate> globalTagsToUpdate = buildTagsToUpdateFromTagChange(categoryName, tag, globalTagUpdate, mode == DeletionMode.REMOVE);
            updateGlobalTagsForProjects(context.authCtx, globalTagsToUpdate);
        }

        // The deleted tag is removed in every mode. With KEEP, object usages of it are left as
        // they were.
        category.globalTags.remove(tag);
        context.save(String.format("Deleted global tag %s:%s", categoryName, tagName));
    }

    /**
     * Linear scan returning the first tag whose name equals tagName, or null. A null tagName
     * matches a tag with a null name.
     */
    private static GeneralSettingsDAO.GlobalTag getGlobalTagByName(
            GeneralSettingsDAO.GlobalTagCategory globalTagCategory,
            String tagName
    ) {
        for (GlobalTag globalTag : globalTagCategory.globalTags) {
            if (Objects.equals(globalTag.name, tagName)) {
                return globalTag;
            }
        }
        return null;
    }

    /**
     * Maps every tag key "oldCategory:tag" to an update aimed at "newCategory:tag" with the tag's
     * color. Example: tags prod and dev, "Env" to "Stage", gives keys "Env:prod" and "Env:dev"
     * pointing to "Stage:prod" and "Stage:dev". When both names are equal, the keys map to
     * themselves, which is how REMOVE is expressed.
     */
    private static Map<String, GlobalTagUpdate> buildTagsToUpdateFromCategoryChange(
            List<GlobalTag> globalTagsList,
            String categoryName,
            String newCategoryName,
            boolean removeUsage
    ) {
        Map<String, GlobalTagUpdate> globalTagsToUpdate = new HashMap<>();
        for (GlobalTag globalTag : globalTagsList) {
            GlobalTagUpdate globalTagUpdate = new GlobalTagUpdate(newCategoryName + ":" + globalTag.name, globalTag.color, removeUsage);
            globalTagsToUpdate.put(categoryName + ":" + globalTag.name, globalTagUpdate);
        }
        return globalTagsToUpdate;
    }

    /**
     * Produces a one-entry map keyed by the original "category:tag". It also mutates tagUpdate,
     * filling a null color or name from the original, and callers rely on that side effect.
     */
    private static Map<String, GlobalTagUpdate> buildTagsToUpdateFromTagChange(
            String categoryName,
            GlobalTag originalGlobalTag,
            GlobalTag tagUpdate,
            boolean removeUsage
    ) {
        Map<String, GlobalTagUpdate> globalTagsToUpdate = new HashMap<>();
        if(tagUpdate.color == null) {
            tagUpdate.color = originalGlobalTag.color;
        }
        if(tagUpdate.name == null) {
            tagUpdate.name = originalGlobalTag.name;
        }
        GlobalTagUpdate globalTagUpdate = new GlobalTagUpdate(categoryName + ":" + tagUpdate.name, tagUpdate.color, removeUsage);
        globalTagsToUpdate.put(categoryName + ":" + originalGlobalTag.name, globalTagUpdate);
        return globalTagsToUpdate;
    }

    /**
     * Updates every project, not only those using the tag.
     */
    private void updateGlobalTagsForProjects(AuthCtx authCtx, Map<String, GlobalTagUpdate> globalTagsToUpdate) throws Exception {
        // Heavy operation: every project is updated in its own write transaction
        // Get all projectKeys
        List<String> pKeys;
        // Project keys are listed once in a short read transaction, so projects created after this
        // point are not visited.
        try (Transaction ignored = transactionService.beginRead()) {
            pKeys = projectsService.listProjectKeys();
        }
        for (String projectKey : pKeys) {
            // One write transaction per project, committed on its own, so a failure in a later
            // project leaves earlier projects updated while the settings save that follows is
            // skipped.
            try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
                taggingService.updateGlobalTags(projectKey, globalTagsToUpdate, authCtx);
                t.commit("Updated global tags for project: " + projectKey);
            }
        }
    }

    /**
     * Turns the query string into a DeletionMode, case-insensitively. Example: "Reassign" becomes
     * REASSIGN. An unknown value becomes an argument error listing the three accepted modes.
     */
    private DeletionMode validateDeletionMode(String deletionMode, String reassignTo) {
        DeletionMode mode;
        try {
            mode = DeletionMode.valueOf(deletionMode.toUpperCase());
        } catch (IllegalArgumentException e) {
            throw ErrorContext.iaef("Invalid deletion mode: %s - Expected 'keep', 'remove' or 'reassign'", deletionMode);
        }
        // Only REASSIGN needs a target. For KEEP and REMOVE, reassignTo is ignored even when it is
        // given.
        require(mode != DeletionMode.REASSIGN || StringUtils.isNotBlank(reassignTo), "Required parameter 'reassignTo' is missing.");
        return mode;
    }

    /**
     * null returns a fresh copy of all non-fake types. A non-null list is parsed entry by entry,
     * and the first invalid entry fails the whole request.
     */
    private static List<ITaggingService.TaggableType> validateAppliesTo(List<String> appliesTo) {
        if (appliesTo == null) {
            return new ArrayList<>(APPLIES_TO_VALUES);
        }

        // A set drops duplicates such as two spellings that differ only in case, but the order of
        // the returned list is not the input order.
        Set<ITaggingService.TaggableType> result = new HashSet<>();
        for (String str : appliesTo) {
            ITaggingService.TaggableType taggableType = parseTaggableType(str);
            if (taggableType == null) {
                throw ErrorContext.iaef("Invalid appliesTo value: %s. Valid values are: %s", str, Joiner.on(", ").join(APPLIES_TO_VALUES));
            }
            result.add(taggableType);
        }
        return new ArrayList<>(result);
    }

    /**
     * Shared setup for every handler: it authenticates the request, requires admin rights and
     * loads the general settings. Inner, non-static, so it can use the controller's injected
     * services.
     */
    private abstract class OperationContext {
        public final HttpServletRequest req;
        public final AuthCtx authCtx;
        /**
         * Same list object as generalSettings.globalTagsCategories, so handlers that add to or
         * remove from it change what save writes.
         */
        public final List<GlobalTagCategory> globalTagsCategories;

        protected final GeneralSettingsDAO.GeneralSettings generalSettings;

        /**
         * readOnly selects getUnsafe for read endpoints and read for write endpoints. The admin
         * check runs before any settings are loaded, and a failed check throws out of the
         * constructor.
         */
        protected OperationContext(HttpServletRequest req, boolean readOnly) throws DKUSecurityException, IOException {
            this.req = req;
            try (Transaction ignored = transactionService.beginRead()) {
                authCtx = authService.getTicketOrKey(req);
                permissionsService.checkAdmin(authCtx);
                generalSettings = readOnly ? generalSettingsDAO.getUnsafe() : generalSettingsDAO.read();
            }
            globalTagsCategories = generalSettings.globalTagsCategories;
        }

        public GlobalTagCategory getCategoryByName(String categoryName) {
            for (GlobalTagCategory gtc : generalSettings.globalTagsCategories) {
                if (Objects.equals(gtc.name, categoryName)) {
                    return gtc;
                }
            }
            return null;
        }
    }

    private class ReadContext extends OperationContext {
        public ReadContext(HttpServletRequest req) throws DKUSecurityException, IOException {
            super(req, true);
        }
    }

    private class ReadWriteContext extends OperationContext {
        public ReadWriteContext(HttpServletRequest req) throws DKUSecurityException, IOException {
            super(req, false);
        }

        /**
         * Writes the whole settings object, not just the changed category, inside a write
         * transaction opened for this API request.
         */
        public void save(String commitMessage) throws IOException, DKUSecurityException {
            try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
                generalSettingsDAO.save(generalSettings);
                t.commit(commitMessage);
            }
        }
    }

    /**
     * Two passes: first any blank name rejects the whole list, then the first repeated name is
     * reported. Names are compared exactly, so "a" and "A" both pass.
     */
    private static void validateTagList(List<GlobalTag> globalTags) {
        // Check for empty names
        for (GlobalTag globalTag : globalTags) {
            if (StringUtils.isBlank(globalTag.name)) {
                throw ErrorContext.iae("globalTags contains empty or invalid tag names");
            }
        }
        // Check for duplicate names
        Set<String> usedNames = new HashSet<>();
        for (GlobalTag globalTag : globalTags) {
            if (usedNames.contains(globalTag.name)) {
                throw ErrorContext.iaef("globalTags contains duplicate tag names: %s", globalTag.name);
            }
            usedNames.add(globalTag.name);
        }
    }

    /**
     * One Random is shared across the loop instead of creating one per tag.
     */
    private static void generateMissingColors(List<GlobalTag> tags) {
        Random rnd = new Random();
        for (GlobalTag tag : tags) {
            if (StringUtils.isBlank(tag.color)) {
                tag.color = generateGlobalTagColor(rnd);
            }
        }
    }

    private static String generateGlobalTagColor() {
        return generateGlobalTagColor(new Random());
    }

    /**
     * nextInt(16777216) gives 0 to 0xFFFFFF, formatted as six zero-padded lowercase hex digits.
     * Example: 255 becomes "#0000ff".
     */
    private static String generateGlobalTagColor(Random rnd) {
        int randomVal = rnd.nextInt(16777216);
        return String.format("#%06x", randomVal);
    }

    /**
     * Returns null instead of throwing for blank input, unknown names and fake types, so
     * validateAppliesTo can report all three with one message.
     */
    private static ITaggingService.TaggableType parseTaggableType(String str) {
        if (StringUtils.isBlank(str)) {
            return null;
        }
        try {
            // Locale.ROOT keeps uppercasing the same whatever the server locale is.
            final ITaggingService.TaggableType appliesToType = ITaggingService.TaggableType.valueOf(str.toUpperCase(Locale.ROOT));
            return appliesToType.isFakeType() ? null : appliesToType;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Lists the real taggable types in enum order. It serves both as the default appliesTo and as
     * the list of valid values in error messages.
     */
    private static List<ITaggingService.TaggableType> getAppliesToValues() {
        List<ITaggingService.TaggableType> result = new ArrayList<>();
        for (ITaggingService.TaggableType taggableType : ITaggingService.TaggableType.values()) {
            if (!taggableType.isFakeType()) {
                result.add(taggableType);
            }
        }
        return Collections.unmodifiableList(result);
    }
}
