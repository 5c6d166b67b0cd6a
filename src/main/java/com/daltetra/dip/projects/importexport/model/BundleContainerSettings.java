/*
 * Plain settings with no logic: a code env behavior string and two source-to-target mapping lists,
 * both starting empty rather than null.
 */
package com.daltetra.dip.projects.importexport.model;

import java.util.ArrayList;
import java.util.List;

/**
 * How a project made from a bundle maps the bundle's code environments, connections and container
 * configurations onto this instance.
 */
public class BundleContainerSettings {
    public String codeEnvsBehavior;
    public Remapping remapping = new Remapping();

    public static class Remapping {
        public List<Mapping> connections = new ArrayList<>();
        public List<Mapping> containerExecs = new ArrayList<>();
    }

    /**
     * One pair of the remapping: source is the name in the bundle, target the name it maps to
     * here.
     */
    public static class Mapping {
        public String source;
        public String target;
    }
}
