/*
 * An insight as stored and as a taggable object of type INSIGHT. Its params come from JSON
 * untyped; getParamsAs converts them to the class the insight type asks for and keeps the
 * converted object in place of the raw one.
 */
package com.daltetra.dip.dashboards.model;

import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.utils.JSON;

/**
 * An insight of a project, stored as {@code config/projects/<KEY>/insights/<id>.json}: something
 * shown on dashboards, of a type of {@code InsightsRegistry}, with the params of its type.
 */
public class Insight extends TaggableObjectsService.TaggableObject {
    public String projectKey;
    public String id;
    public String name;
    public String type;
    public String owner;
    public boolean listed;
    /** The params of the insight's type: read from JSON as a map, then kept as their class once asked for it. */
    public Object params;

    public <T extends InsightParams> T getParamsAs(Class<T> clazz) {
        // Params already of the class are returned as they are; otherwise a JSON round trip turns
        // them into the class, and null params become an empty instance. Asking later for another
        // class converts again, from the object stored by the previous call.
        if (!clazz.isInstance(params)) {
            try {
                // The null case needs a no-argument constructor on the class; a reflection failure
                // there becomes an IllegalStateException.
                params = params == null ? clazz.getDeclaredConstructor().newInstance() : JSON.parse(JSON.json(params), clazz);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot make params " + clazz.getSimpleName(), e);
            }
        }
        return clazz.cast(params);
    }

    @Override
    public ITaggingService.TaggableType getTaggableType() {
        return ITaggingService.TaggableType.INSIGHT;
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
        return name;
    }
}
