package com.daltetra.dip.dashboards.model;

import java.io.IOException;

import com.daltetra.dip.utils.JSON;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

/**
 * The params of an insight; each insight type has its subclass. Params read as this base class
 * (their type is on the insight, not in them) keep their JSON until read as their type.
 */
public class InsightParams {
    private transient JsonObject json = new JsonObject();

    JsonObject asJson() {
        return getClass() == InsightParams.class ? json : JSON.toJsonObject(this);
    }

    private static boolean registered;

    /** Teaches JSON to keep the JSON of params read as the base class; done once. */
    public static synchronized void registerJSON() {
        if (registered) return;
        registered = true;
        JSON.registerFactory(new TypeAdapterFactory() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> token) {
                if (token.getRawType() != InsightParams.class) return null;
                TypeAdapter<JsonElement> elements = gson.getAdapter(JsonElement.class);
                return (TypeAdapter<T>) new TypeAdapter<InsightParams>() {
                    @Override
                    public void write(JsonWriter out, InsightParams value) throws IOException {
                        if (value == null) {
                            out.nullValue();
                        } else {
                            elements.write(out, value.getClass() == InsightParams.class ? value.json : gson.toJsonTree(value));
                        }
                    }

                    @Override
                    public InsightParams read(JsonReader in) throws IOException {
                        JsonElement e = elements.read(in);
                        if (e == null || e.isJsonNull()) return null;
                        if (!e.isJsonObject()) throw new IllegalArgumentException("Insight params must be an object");
                        InsightParams p = new InsightParams();
                        p.json = e.getAsJsonObject();
                        return p;
                    }
                };
            }
        });
    }
}
