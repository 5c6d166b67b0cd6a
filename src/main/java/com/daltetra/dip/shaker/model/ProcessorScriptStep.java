/*
 * Models one processor step of a shaker script, with its own Gson adapter. Writing emits the type
 * and, when present, the params as a JSON tree. Reading looks up the params class in
 * PARAMS_CLASSES by type, so listed types get typed params and any other type keeps its params as
 * a raw JsonElement. Code that reads params must therefore check its class before casting.
 */
package com.daltetra.dip.shaker.model;

import java.io.IOException;
import java.util.Map;

import com.daltetra.dip.shaker.processors.expr.CreateColumnWithGREL;
import com.daltetra.dip.shaker.processors.expr.FilterAndFlagOnCustomFormulaResult;
import com.daltetra.dip.shaker.processors.expr.GrokProcessor;
import com.daltetra.dip.shaker.processors.transform.visualif.VisualIfRule;
import com.daltetra.dip.shaker.processors.udf.PythonParameter;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

/**
 * One processor of a shaker script: its {@code type} and its {@code params}, read as the parameter class
 * of that type; the params of other types stay JSON.
 */
@JsonAdapter(ProcessorScriptStep.Adapter.class)
public class ProcessorScriptStep extends ScriptStep {
    /**
     * Map.of makes this map immutable. A type not listed here keeps its params untyped, so a
     * processor that needs typed params needs an entry here.
     */
    private static final Map<String, Class<?>> PARAMS_CLASSES = Map.of(
            "CreateColumnWithGREL", CreateColumnWithGREL.Parameter.class,
            "FilterAndFlagOnCustomFormulaResult", FilterAndFlagOnCustomFormulaResult.Parameter.class,
            "GrokProcessor", GrokProcessor.Parameter.class,
            "PythonUDF", PythonParameter.class,
            "VisualIfRule", VisualIfRule.Parameter.class);

    public String type;
    public Object params;

    static class Adapter extends TypeAdapter<ProcessorScriptStep> {
        @Override
        public void write(JsonWriter out, ProcessorScriptStep value) throws IOException {
            JsonObject o = new JsonObject();
            o.addProperty("type", value.type);
            // Null params are left out of the output rather than written as JSON null.
            if (value.params != null) o.add("params", JSON.gson().toJsonTree(value.params));
            JSON.gson().toJson(o, out);
        }

        @Override
        public ProcessorScriptStep read(JsonReader in) throws IOException {
            JsonElement e = JsonParser.parseReader(in);
            // Any input that is not an object, such as null or an array, reads as a null step.
            if (!e.isJsonObject()) return null;
            JsonObject o = e.getAsJsonObject();
            ProcessorScriptStep step = new ProcessorScriptStep();
            JsonElement type = o.get("type");
            // A missing or non-primitive type becomes null, which also leaves the params untyped.
            // A number type is read as its text.
            step.type = type == null || !type.isJsonPrimitive() ? null : type.getAsString();
            JsonElement params = o.get("params");
            Class<?> paramsClass = step.type == null ? null : PARAMS_CLASSES.get(step.type);
            // Absent or JSON null params leave step.params null. For example, type "GrokProcessor"
            // with params {"grokPattern": "..."} gives a GrokProcessor.Parameter, while an
            // unlisted type keeps the JsonObject as it is.
            if (params != null && !params.isJsonNull()) step.params = paramsClass == null ? params : JSON.parse(params, paramsClass);
            return step;
        }
    }
}
