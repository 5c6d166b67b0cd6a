/*
 * Plain sharing data: one object of the project, found by type and local name, with one Rule per
 * target project.
 */
package com.daltetra.dip.coremodel;

import java.util.ArrayList;
import java.util.List;

import com.daltetra.dip.server.services.ITaggingService;

/**
 * An object of a project that other projects may use, and the projects it is shared to.
 */
public class ExposedObject {
    public ITaggingService.TaggableType type;
    public String localName;
    public List<Rule> rules = new ArrayList<>();

    public static class Rule {
        public String targetProject;
        /**
         * A new rule has appearOnFlow set to true unless a caller clears it.
         */
        public boolean appearOnFlow = true;
    }

    /** Users of other projects may ask to get the object shared with them. */
    public boolean quickSharingEnabled;
}
