/*
 * Stored as a whole: MLflowModelOperationsService.setSignatureAndFormats reads it, overwrites the
 * fields it is given that are non-null, and rewrites the file.
 */
package com.daltetra.dip.externalml.mlflow;

import java.util.ArrayList;
import java.util.List;

import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.datasets.SamplingParam;
import com.google.gson.JsonArray;

/**
 * What an imported MLflow model tells of itself in its {@code MLmodel} file (flavours, signature, creation), with
 * the formats and classes set on it here. Stored as {@code mlflow_model_info.json} in the version's folder.
 */
public class MLFlowModelVersionInfo {
    /**
     * Starts empty; evaluate puts it in its error message when a version cannot be scored here.
     */
    public List<String> flavors = new ArrayList<>();
    public String loaderModule;
    public String modelUuid;
    public String mlflowVersion;
    public String utcTimeCreated;
    /** The signature's input and output columns ({@code name}, {@code type}), as the MLmodel file lists them. */
    public Signature signature = new Signature();
    public String inputFormat;
    public String outputFormat;
    /**
     * Not touched by setSignatureAndFormats.
     */
    public PredictionMLTask.PredictionType predictionType;
    public String targetColumnName;
    /**
     * Null by default, unlike flavors and signature, so setSignatureAndFormats keeps the stored
     * labels unless new ones are given.
     */
    public List<ClassLabel> classLabels;
    /** Settings of a deployment from an experiment run: its code env, and the dataset to evaluate it on. */
    public String pythonCodeEnvName;
    public String gatherFeaturesFromDataset;
    public String evaluationDatasetSmartName;
    public SamplingParam evaluationSamplingParam;

    public static class ClassLabel {
        public String label;
    }

    public static class Signature {
        public JsonArray inputs;
        public JsonArray outputs;
    }
}
