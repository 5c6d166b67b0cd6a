/*
 * Builds an SMStatus for clustering saved models from the version folders found by
 * SMMgmtServiceBase. Each version gets one header, with a snippet read from its train_info.json.
 */
package com.daltetra.dip.analysis.ml.clustering.flow;

import java.io.IOException;

import org.springframework.stereotype.Service;

import com.daltetra.dip.analysis.ml.SMMgmtServiceBase;
import com.daltetra.dip.analysis.ml.SMStatus;
import com.daltetra.dip.analysis.ml.SMVersionHeader;
import com.daltetra.dip.dao.SavedModel;
import com.google.gson.JsonObject;

/**
 * The versions of clustering saved models.
 */
@Service
public class ClusteringSMMgmtService extends SMMgmtServiceBase {
    /**
     * Summary of one clustering version: the algorithm name and the training start and end times
     * as stored in train info.
     */
    public static class ClusteringVersionSnippet implements SMVersionHeader.VersionSnippet {
        public String algorithm;
        public SMVersionHeader.TrainInfo trainInfo = new SMVersionHeader.TrainInfo();

        @Override
        public SMVersionHeader.TrainInfo getTrainInfo() {
            return trainInfo;
        }
    }

    public SMStatus getStatus_NT(SavedModel sm) throws IOException {
        SMStatus ret = new SMStatus();
        // Oldest first, as listVersionIds orders them; each version costs one read of its
        // train_info.json.
        for (String v : listVersionIds(sm)) {
            SMVersionHeader<ClusteringVersionSnippet> h = new SMVersionHeader<>();
            fillHeader(sm, v, h);
            JsonObject ti = readTrainInfo(sm, v);
            h.snippet = new ClusteringVersionSnippet();
            // Missing keys keep the defaults: a null algorithm and times of 0.
            if (ti.has("algorithm")) h.snippet.algorithm = ti.get("algorithm").getAsString();
            if (ti.has("startTime")) h.snippet.trainInfo.startTime = ti.get("startTime").getAsLong();
            if (ti.has("endTime")) h.snippet.trainInfo.endTime = ti.get("endTime").getAsLong();
            ret.versions.add(h);
        }
        return ret;
    }
}
