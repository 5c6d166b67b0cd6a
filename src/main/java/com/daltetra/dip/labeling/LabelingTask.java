/*
 * Data of one labeling task, whose input and output roles each map a role name to a list of object
 * refs. It also exposes its project, id, display name and taggable type, so the tagging code can
 * handle it like other project objects.
 */
package com.daltetra.dip.labeling;

import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A labeling task of a project: the datasets and folders it labels and the dataset it writes. Stored as {@code config/projects/<KEY>/labeling_tasks/<id>.json}.
 */
public class LabelingTask extends TaggableObjectsService.TaggableObject {
    public String projectKey;
    public String id;
    public String name;
    /** The kind of labeling (e.g. IMAGE_CLASSIFICATION, TEXT_ANNOTATION). */
    public String type;
    /**
     * LinkedHashMap keeps roles in insertion order, so they come back in the order they were added
     * or read.
     */
    public Map<String, InputRole> inputs = new LinkedHashMap<>();
    public Map<String, OutputRole> outputs = new LinkedHashMap<>();

    public static class InputRole {
        public List<LabelingTaskInput> items = new ArrayList<>();
    }

    public static class OutputRole {
        public List<LabelingTaskOutput> items = new ArrayList<>();
    }

    public static class LabelingTaskInput {
        public String ref;
    }

    public static class LabelingTaskOutput {
        public String ref;
    }

    /**
     * Returns the labeling kind, the same value as type.
     */
    public String getSubtype() {
        return type;
    }

    @Override
    public ITaggingService.TaggableType getTaggableType() {
        return ITaggingService.TaggableType.LABELING_TASK;
    }

    @Override
    public String getProjectKey() {
        return projectKey;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getDisplayName() {
        // Falls back to the id when no name is set; for example, id "lt1" with a null name shows
        // as "lt1".
        return name == null ? id : name;
    }
}
