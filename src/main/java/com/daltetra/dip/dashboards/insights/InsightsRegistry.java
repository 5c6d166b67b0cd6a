/*
 * Maps each insight type string to a meta object that knows the type's params class, the project
 * object it shows, how its content is kept and how it is described. The map is fixed when the
 * class loads and holds only static_file and dataset_table. getMeta is the only way in and rejects
 * anything else. InsightsService.save calls it first, so save refuses an insight of an unknown
 * type before anything is written.
 */
package com.daltetra.dip.dashboards.insights;

import java.io.IOException;
import java.util.Map;

import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dashboards.insights.staticfile.StaticFileInsightMeta;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.dashboards.model.InsightParams;
import com.daltetra.dip.server.services.ITaggingService;

/**
 * The insight types, by the {@code type} of insights.
 */
public class InsightsRegistry {
    /** What an insight type is made of. */
    public interface InsightMeta {
        /**
         * The subclass the insight's params are converted to; save asks for it so the stored
         * params take that class's shape.
         */
        Class<? extends InsightParams> paramsClass();

        /** The project object the insight shows, which dashboard readers must be authorized on; null if none. */
        default SerializedProject.ReaderAuthorization.ObjectRef getShownObject(Insight insight) {
            return null;
        }

        /** Keeps the content sent with the insight (types without content have nothing to keep). */
        default void savePayload(Insight insight, String payload) throws IOException {
        }

        /** A line that tells what the insight shows, for exports. */
        String describe(Insight insight);
    }

    /** The rows of a dataset of the project. */
    public static class DatasetTableInsightMeta implements InsightMeta {
        public static class DatasetTableInsightParams extends InsightParams {
            public String datasetSmartName;
        }

        @Override
        public Class<? extends InsightParams> paramsClass() {
            return DatasetTableInsightParams.class;
        }

        @Override
        public SerializedProject.ReaderAuthorization.ObjectRef getShownObject(Insight insight) {
            SerializedProject.ReaderAuthorization.ObjectRef ref = new SerializedProject.ReaderAuthorization.ObjectRef();
            ref.objectType = ITaggingService.TaggableType.DATASET;
            ref.objectId = insight.getParamsAs(DatasetTableInsightParams.class).datasetSmartName;
            // A table insight with no dataset name yet shows nothing, so there is no object for
            // readers to be authorized on.
            return ref.objectId == null ? null : ref;
        }

        @Override
        public String describe(Insight insight) {
            return "Table of dataset " + insight.getParamsAs(DatasetTableInsightParams.class).datasetSmartName;
        }
    }

    /**
     * Map.of gives an immutable map, so types cannot be added at run time; a new type needs its
     * entry here.
     */
    private static final Map<String, InsightMeta> METAS = Map.of("static_file", new StaticFileInsightMeta(),
            "dataset_table", new DatasetTableInsightMeta());

    /** The meta of the insight's type; an unknown type is a bad argument. */
    public static InsightMeta getMeta(Insight insight) {
        // A null type is tested first because a map made by Map.of throws NullPointerException
        // when asked for a null key, which would otherwise escape instead of this clearer error.
        InsightMeta meta = insight.type == null ? null : METAS.get(insight.type);
        if (meta == null) throw new IllegalArgumentException("Unknown insight type: " + insight.type + " (known: " + METAS.keySet() + ")");
        return meta;
    }
}
