package com.daltetra.dip.eda;

import java.io.IOException;
import java.util.Map;

import com.daltetra.dip.utils.JSON;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

/**
 * Teaches {@link JSON} the polymorphic types of the statistics model: an abstract base whose
 * subclasses are named by the {@code type} field.
 */
public class EdaJSON {
    public static <B> void register(Class<B> base, Map<String, Class<? extends B>> types) {
        JSON.registerFactory(new TypeAdapterFactory() {
            @Override
            public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> token) {
                if (token.getRawType() != base) return null;
                return new TypeAdapter<T>() {
                    @Override
                    public void write(JsonWriter out, T value) throws IOException {
                        if (value == null) {
                            out.nullValue();
                        } else {
                            writeAs(gson, out, value, value.getClass());
                        }
                    }

                    @Override
                    @SuppressWarnings("unchecked")
                    public T read(JsonReader in) throws IOException {
                        JsonElement e = JsonParser.parseReader(in);
                        if (e.isJsonNull()) return null;
                        JsonElement type = e.isJsonObject() ? e.getAsJsonObject().get("type") : null;
                        Class<? extends B> clazz = type == null || !type.isJsonPrimitive() ? null : types.get(type.getAsString());
                        if (clazz == null) {
                            throw new IllegalArgumentException("Unknown " + base.getSimpleName() + " type: " + type + " (known: " + types.keySet() + ")");
                        }
                        return (T) gson.getAdapter(clazz).fromJsonTree(e);
                    }
                };
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static <T> void writeAs(Gson gson, JsonWriter out, Object value, Class<T> clazz) throws IOException {
        gson.getAdapter(clazz).write(out, (T) value);
    }
}
