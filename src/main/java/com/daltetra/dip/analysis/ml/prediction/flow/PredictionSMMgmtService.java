/*
 * Builds the status of a prediction saved model. For each version id that the base class lists, it
 * fills a header through the base class and adds a snippet parsed from that version's train info.
 * Fields absent from the train info keep their defaults: a DSS_MANAGED type, null texts and null
 * import or creation times.
 */
package com.daltetra.dip.analysis.ml.prediction.flow;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

import com.daltetra.dip.analysis.ml.SMMgmtServiceBase;
import com.daltetra.dip.analysis.ml.SMVersionHeader;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModel.SavedModelType;
import com.google.gson.JsonObject;

/**
 * The versions of prediction saved models: trained here, imported from MLflow, or proxies of cloud endpoints.
 */
@Service
public class PredictionSMMgmtService extends SMMgmtServiceBase {
    /** What a version's {@code train_info.json} tells of it. */
    public static class PredictionVersionSnippet implements SMVersionHeader.VersionSnippet {
        /**
         * Used when the train info names no type; a name that is not a SavedModelType makes
         * valueOf throw.
         */
        public SavedModelType savedModelType = SavedModelType.DSS_MANAGED;
        public String algorithm;
        public String state;
        /**
         * Mirrors the train info end time and is set only after that end time has been read.
         */
        public long trainDate;
        public Long importedOn;
        public Long timeCreated;
        public SMVersionHeader.TrainInfo trainInfo = new SMVersionHeader.TrainInfo();

        @Override
        public SMVersionHeader.TrainInfo getTrainInfo() {
            return trainInfo;
        }

        static PredictionVersionSnippet of(JsonObject ti) {
            PredictionVersionSnippet s = new PredictionVersionSnippet();
            // Each key is read only when present, so older train info files without the newer keys
            // still parse.
            if (ti.has("savedModelType")) s.savedModelType = SavedModelType.valueOf(ti.get("savedModelType").getAsString());
            if (ti.has("algorithm")) s.algorithm = ti.get("algorithm").getAsString();
            if (ti.has("state")) s.state = ti.get("state").getAsString();
            if (ti.has("startTime")) s.trainInfo.startTime = ti.get("startTime").getAsLong();
            if (ti.has("endTime")) s.trainInfo.endTime = ti.get("endTime").getAsLong();
            s.trainDate = s.trainInfo.endTime;
            if (ti.has("importedOn")) s.importedOn = ti.get("importedOn").getAsLong();
            if (ti.has("timeCreated")) s.timeCreated = ti.get("timeCreated").getAsLong();
            return s;
        }
    }

    public static class PredictionSMVersionHeader extends SMVersionHeader<PredictionVersionSnippet> {
    }

    public static class PredictionSMStatus {
        public List<PredictionSMVersionHeader> versions = new ArrayList<>();
    }

    /**
     * Versions are added in the order listVersionIds returns them.
     */
    public PredictionSMStatus getStatus_NT(SavedModel sm) throws IOException {
        PredictionSMStatus ret = new PredictionSMStatus();
        for (String v : listVersionIds(sm)) {
            PredictionSMVersionHeader h = new PredictionSMVersionHeader();
            fillHeader(sm, v, h);
            h.snippet = PredictionVersionSnippet.of(readTrainInfo(sm, v));
            ret.versions.add(h);
        }
        return ret;
    }
}
