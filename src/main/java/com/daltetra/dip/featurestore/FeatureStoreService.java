/*
 * Lists feature groups by walking every project whose configuration the caller may read and
 * keeping the datasets whose featureGroup flag is set. Each group is named by its project key and
 * dataset name. The two explain arguments never change the list and only produce a log line.
 */
package com.daltetra.dip.featurestore;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.utils.DKULogger;

/**
 * The feature store: the datasets flagged as feature groups ({@code featureGroup} in their settings).
 */
@Service
public class FeatureStoreService {
    private static final DKULogger logger = DKULogger.getLogger("dku.featurestore");

    @Autowired private ProjectsService projectsService;
    @Autowired private DatasetsDAO datasetsDAO;

    /**
     * Identifies one feature group as the key of its project plus the name of its dataset.
     */
    public static class FeatureGroupId {
        public String projectKey;
        public String name;

        public FeatureGroupId(String projectKey, String name) {
            this.projectKey = projectKey;
            this.name = name;
        }
    }

    /**
     * The feature groups of the projects whose configuration the caller reads, in project then
     * dataset order. They are listed from the projects' datasets, not through a catalog search, so
     * there is no search score for explainDocId and explainDocType to explain: they are only logged.
     */
    public List<FeatureGroupId> getFeatureGroups(AuthCtx authCtx, String explainDocId, String explainDocType) {
        // Either argument alone is enough to log, and the missing one shows as null in the
        // message.
        if (explainDocId != null || explainDocType != null) {
            logger.info("No search score to explain for " + explainDocType + " " + explainDocId + ": feature groups are listed, not searched");
        }
        List<FeatureGroupId> ret = new ArrayList<>();
        // Only projects granting READ_CONF to the caller are walked, and their datasets are then
        // filtered only by the flag.
        for (ProjectsService.UIProject p : projectsService.listAccessibleUnsafe(authCtx, Privileges.ProjectLevelPrivilegeType.READ_CONF)) {
            for (SerializedDataset sd : datasetsDAO.listUnsafe(p.projectKey)) {
                if (sd.featureGroup) ret.add(new FeatureGroupId(p.projectKey, sd.name));
            }
        }
        return ret;
    }
}
