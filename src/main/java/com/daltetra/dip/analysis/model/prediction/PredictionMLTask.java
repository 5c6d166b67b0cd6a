package com.daltetra.dip.analysis.model.prediction;

import java.util.ArrayList;
import java.util.List;

import com.daltetra.dip.analysis.model.MLTask;

/**
 * An ML task that predicts a target column.
 */
public class PredictionMLTask extends MLTask {
    public enum PredictionType {
        BINARY_CLASSIFICATION, MULTICLASS, REGRESSION, TIMESERIES_FORECAST;

        public boolean isClassification() {
            return this == BINARY_CLASSIFICATION || this == MULTICLASS;
        }
    }

    public String targetVariable;
    public PredictionType predictionType;
    /** The metric models are ranked by (R2, RMSE, MAE, AUC, ACCURACY, F1, LOG_LOSS, ...). */
    public String evaluationMetric;
    public String treatmentVariable;

    public PredictionMLTask() {
        taskType = MLTaskType.PREDICTION;
    }

    /** A prediction task that forecasts time series. */
    public static class TimeseriesForecastingMLTask extends PredictionMLTask {
        public String timeVariable;
        public List<String> timeseriesIdentifiers = new ArrayList<>();
        public long forecastHorizon = 1;
        public Long validationHorizons;
        public TimestepParams timestepParams = new TimestepParams();

        public TimeseriesForecastingMLTask() {
            predictionType = PredictionType.TIMESERIES_FORECAST;
        }
    }
}
