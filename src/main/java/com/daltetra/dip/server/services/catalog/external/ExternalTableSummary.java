/*
 * Defines the JSON shape returned by the summary endpoint: the external table, the users taken
 * from the index, and the projects, datasets and recipes related to the table. The nested classes
 * are filled by parsing indexed JSON, and the controller removes projects the caller cannot read
 * before the summary is serialised.
 */
package com.daltetra.dip.server.services.catalog.external;

import com.daltetra.dip.coremodel.ExternalTable;
import com.daltetra.dip.security.model.PublicUser;

import java.util.ArrayList;
import java.util.List;

public class ExternalTableSummary {
    final ExternalTable table;
    final DSSItemsResponse dssItems;
    final List<PublicUser> users;

    public ExternalTableSummary(ExternalTable table, List<PublicUser> users, DSSItemsResponse dssItems) {
        this.table = table;
        this.users = users;
        this.dssItems = dssItems;
    }
    
    public static class DSSItemsResponse {
        /**
         * Starts as an empty mutable list, so a newly built response can have projects added and
         * removed.
         */
        public List<DSSItemsProject> projects = new ArrayList<>();
    }

    public static class DSSItemsProject {
        public String name;
        public String key;
        public List<DSSItemsDataset> datasets = new ArrayList<>();
        
        /**
         * The only constructor takes name and key, and datasets starts empty.
         */
        public DSSItemsProject(String name, String key) {
            super();
            this.name = name;
            this.key = key;
        }
    }
    
    public static class DSSItemsDataset {
        public String name;
        public String type;
        public long creationDate;
        public long lastBuildDate;
        public String description;
        public List<PublicUser> contributors;
        public boolean foreign;
        
        /**
         * exposedFromProjectKey and exposedFromDataset are kept apart from the recipes and
         * exposedInProjects lists.
         */
        public String exposedFromProjectKey;
        public List<DSSItemsRecipe> recipes = new ArrayList<>();
        public List<DSSItemsExposedProject> exposedInProjects = new ArrayList<>();
        
        public String exposedFromDataset;
    }
    
    public static class DSSItemsRecipe {
        public String name;
        public String type;
        public List<PublicUser> contributors;
    }
    
    public static class DSSItemsExposedProject {
        public String name;
        public String key;
    }
}
