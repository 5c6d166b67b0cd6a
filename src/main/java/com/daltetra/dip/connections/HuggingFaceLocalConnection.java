/*
 * Settings of a connection whose models run in local kernel processes: params list model ids and a
 * kernel count, and validate requires that count to be at least 1. The nested presets config is
 * separate data offered when setting up such connections, read from given JSON text or else from a
 * file under the data directory, and empty when neither exists.
 */
package com.daltetra.dip.connections;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.utils.JSON;

/**
 * A connection to Hugging Face models run on this instance by local kernel processes (see
 * {@code HuggingFaceKernelPool}).
 */
public class HuggingFaceLocalConnection extends DSSConnection {
    static final String TYPE = "HuggingFaceLocal";

    public static class HFLocalParams {
        /** The models the connection serves, by Hugging Face id. */
        public List<String> models = new ArrayList<>();
        /**
         * Defaults to 1; validate refuses 0 or less.
         */
        public int maxKernels = 1;
    }

    public HFLocalParams params = new HFLocalParams();

    public HuggingFaceLocalConnection() {
        super(TYPE);
    }

    @Override
    public void validate() {
        // Unlike the other kinds, it throws a plain IllegalArgumentException; an empty model list
        // is accepted.
        if (params == null || params.maxKernels < 1) throw new IllegalArgumentException("'params.maxKernels' must be at least 1");
    }

    /** Presets of models (id, task, resources) offered when setting up such a connection. */
    public static class HFLocalPresetsConfig {
        public static class Preset {
            public String id;
            public String modelId;
            public String task;
            public String label;
        }

        public List<Preset> presets = new ArrayList<>();

        /**
         * The presets given, when given (JSON), else those of the file {@code config/huggingface-local-presets.json}
         * of the data directory, else none.
         */
        public static HFLocalPresetsConfig load(String overriddenConfig) throws IOException {
            // Non-blank text replaces the file entirely; null or blank text falls through to the
            // file.
            if (StringUtils.isNotBlank(overriddenConfig)) return JSON.parse(overriddenConfig, HFLocalPresetsConfig.class);
            // Resolved against the base folder DKUApp gives, so the same relative path serves
            // every instance.
            File f = new File(DKUApp.getBaseFolderF(), "config/huggingface-local-presets.json");
            // A missing file is not an error: the result then has an empty presets list.
            return f.isFile() ? JSON.parseFile(f, HFLocalPresetsConfig.class) : new HFLocalPresetsConfig();
        }
    }
}
