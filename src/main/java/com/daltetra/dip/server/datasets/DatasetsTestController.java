/*
 * A SimpleFutureThread that runs the files-dataset format and schema test off the request thread
 * and reports itself as a detect_format job targeting the dataset. The constructor fixes every
 * option, compute builds the handler and hands it to FSLikeDatasetTestHandler, and getPayload
 * describes the job.
 */
package com.daltetra.dip.server.datasets;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.fs.AbstractFSDatasetHandler;
import com.daltetra.dip.datasets.fs.FSLikeDatasetTestHandler;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.ErrorContext;

/**
 * Tests of datasets' settings.
 */
public class DatasetsTestController {
    /** Detects, in the background, the format and schema of a files dataset from its files. */
    public static class TestAndDetectFormatFutureThread extends SimpleFutureThread<FSLikeDatasetTestHandler.FSLikeDatasetTestResult> {
        private final Dataset dataset;
        private final boolean detectPossibleFormats;
        private final String restrictToFormat;
        private final boolean inferStorageTypes;

        public TestAndDetectFormatFutureThread(AuthCtx authCtx, Dataset dataset, boolean detectPossibleFormats, boolean restrictFormat,
                String restrictToFormat, boolean inferStorageTypes) {
            // The thread name includes the dataset's full name.
            super(authCtx, "detect-format-" + dataset.getFullName());
            this.dataset = dataset;
            this.detectPossibleFormats = detectPossibleFormats;
            // The format restriction is kept only when restrictFormat is set; otherwise it is
            // null.
            this.restrictToFormat = restrictFormat ? restrictToFormat : null;
            this.inferStorageTypes = inferStorageTypes;
        }

        @Override
        protected FSLikeDatasetTestHandler.FSLikeDatasetTestResult compute() throws Exception {
            // try-with-resources closes the handler whether the test succeeds or throws.
            try (DatasetHandler h = DatasetHandlerFactory.build(authCtx, dataset)) {
                // Only file-system handlers have files to test; any other type ends the job with
                // an argument error.
                if (!(h instanceof AbstractFSDatasetHandler fs)) throw ErrorContext.iaef("Dataset %s of type %s has no files to detect", dataset.getFullName(), dataset.type);
                return new FSLikeDatasetTestHandler(fs).test(detectPossibleFormats, restrictToFormat, inferStorageTypes);
            }
        }

        @Override
        public FuturePayload getPayload() {
            FuturePayload p = FuturePayload.newSimple("detect_format", "Detect the format of " + dataset.getFullName());
            // The dataset's name fills both name fields of the target.
            p.targets.add(new FuturePayload.FuturePayloadTarget(dataset.projectKey, dataset.name, dataset.name, "DATASET"));
            return p;
        }
    }
}
