/*
 * Prediction task hierarchy. The base constructor tags every instance as a PREDICTION task,
 * subclasses refine the prediction type, and nested holders carry forecasting and metric settings.
 * TimeseriesForecastingMLTask fixes its prediction type to TIMESERIES_FORECAST in its constructor.
 * The tabular classes set none, so their predictionType stays null until assigned.
 */
package com.daltetra.dip.analysis.model.prediction;

import java.util.ArrayList;
import java.util.List;

import com.daltetra.dip.analysis.model.MLTask;
import com.google.gson.JsonObject;

/**
 * An ML task that predicts a target column.
 */
public class PredictionMLTask extends MLTask {
    public enum PredictionType {
        BINARY_CLASSIFICATION, MULTICLASS, REGRESSION, TIMESERIES_FORECAST;

        public boolean isClassification() {
            return this == BINARY_CLASSIFICATION || this == MULTICLASS;
        }

        /** Whether imported MLflow and external models can be of this type. */
        public boolean supportsMLflowAndExternal() {
            return this != TIMESERIES_FORECAST;
        }
    }

    public String targetVariable;
    public PredictionType predictionType;
    /** The metric models are ranked by (R2, RMSE, MAE, AUC, ACCURACY, F1, LOG_LOSS, ...). */
    public String evaluationMetric;
    public String treatmentVariable;

    public PredictionMLTask() {
        // Set here so every subclass, the forecasting one included, reports the PREDICTION task
        // type.
        taskType = MLTaskType.PREDICTION;
    }

    /** A prediction task that forecasts time series. */
    public static class TimeseriesForecastingMLTask extends PredictionMLTask {
        public String timeVariable;
        public List<String> timeseriesIdentifiers = new ArrayList<>();
        /**
         * Defaults to forecasting one step ahead; the step size comes from timestepParams, which
         * is one DAY by default.
         */
        public long forecastHorizon = 1;
        /**
         * Boxed, so null stands for no value set.
         */
        public Long validationHorizons;
        public TimestepParams timestepParams = new TimestepParams();

        public TimeseriesForecastingMLTask() {
            predictionType = PredictionType.TIMESERIES_FORECAST;
        }
    }

    /** A prediction task on rows of a table. */
    public static class TabularPredictionMLTask extends PredictionMLTask {
    }

    /** A prediction task on rows of a table that is not a time series; {@code modeling} holds its metrics settings. */
    public static class ClassicalPredictionMLTask extends TabularPredictionMLTask {
        /**
         * Marked transient, so Java serialization and Gson's default serialization skip it.
         */
        public transient ClassicalModelingParams modeling;
    }

    public static class ClassicalModelingParams {
        public MetricParams metrics = new MetricParams();
    }

    /** The gain or cost of each outcome of a binary classification, when the task ranks models by it. */
    public static class MetricParams {
        public JsonObject costMatrixWeights;
    }
}
