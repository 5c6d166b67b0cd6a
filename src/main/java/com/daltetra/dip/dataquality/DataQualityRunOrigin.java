/*
 * Records what started a data-quality run: a public API call or a job, told apart by the type
 * string.
 */
package com.daltetra.dip.dataquality;

/**
 * What started a run of data-quality rules; {@code type} tells which.
 */
public class DataQualityRunOrigin {
    public String type;

    /**
     * Protected, so an origin is made only through its subclasses or from this package.
     */
    protected DataQualityRunOrigin(String type) {
        this.type = type;
    }

    /** A call of the public API. */
    public static class PublicAPI extends DataQualityRunOrigin {
        public PublicAPI() {
            super("PUBLIC_API");
        }
    }

    /** A job, after it built the dataset. */
    public static class Job extends DataQualityRunOrigin {
        public String jobId;

        public Job(String jobId) {
            super("JOB");
            this.jobId = jobId;
        }
    }
}
