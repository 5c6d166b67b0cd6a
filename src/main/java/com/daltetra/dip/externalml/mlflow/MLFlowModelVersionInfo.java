package com.daltetra.dip.externalml.mlflow;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonArray;

/**
 * What an imported MLflow model tells of itself in its {@code MLmodel} file (flavours, signature, creation), with
 * the formats and classes set on it here. Stored as {@code mlflow_model_info.json} in the version's folder.
 */
public class MLFlowModelVersionInfo {
    public List<String> flavors = new ArrayList<>();
    public String loaderModule;
    public String modelUuid;
    public String mlflowVersion;
    public String utcTimeCreated;
    /** The signature's input and output columns ({@code name}, {@code type}), as the MLmodel file lists them. */
    public Signature signature = new Signature();
    public String inputFormat;
    public String outputFormat;
    public String predictionType;
    public String targetColumnName;
    public List<String> classLabels;

    public static class Signature {
        public JsonArray inputs;
        public JsonArray outputs;
    }
}
