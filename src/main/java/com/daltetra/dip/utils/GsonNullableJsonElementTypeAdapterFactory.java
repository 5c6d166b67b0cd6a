/*
 * Gson type adapter factory that changes how String and JsonElement values are handled wherever it
 * is registered. Every String goes through RawJsonStringAdapter. Every JsonElement type gets a
 * wrapper around the JsonElement adapter taken from the same Gson. For all other types it returns
 * null, so Gson asks the next factory.
 */
package com.daltetra.dip.utils;

import java.io.IOException;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.Streams;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

/**
 * For fields that hold raw JSON: a {@code JsonElement} field reads a JSON null as null; a String field
 * holds the JSON text of any value (an object is kept as its text, a string as itself) and is written
 * back as that JSON, or as a plain string when the text is not JSON.
 */
public class GsonNullableJsonElementTypeAdapterFactory implements TypeAdapterFactory {
    @Override
    @SuppressWarnings("unchecked")
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> token) {
        Class<? super T> raw = token.getRawType();
        // This applies to every String of the serialized types, not only to fields that hold JSON.
        if (raw == String.class) return (TypeAdapter<T>) new RawJsonStringAdapter();
        if (!JsonElement.class.isAssignableFrom(raw)) return null;
        TypeAdapter<JsonElement> elements = gson.getAdapter(JsonElement.class);
        return new TypeAdapter<T>() {
            @Override
            public void write(JsonWriter out, T value) throws IOException {
                // A null value is written as JSON null rather than left out by this adapter.
                elements.write(out, value == null ? JsonNull.INSTANCE : (JsonElement) value);
            }

            @Override
            public T read(JsonReader in) throws IOException {
                JsonElement e = elements.read(in);
                // A value of the wrong kind also reads as null, for example an array arriving in a
                // JsonObject field.
                return e == null || e.isJsonNull() || !raw.isInstance(e) ? null : (T) e;
            }
        };
    }

    private static class RawJsonStringAdapter extends TypeAdapter<String> {
        @Override
        public void write(JsonWriter out, String value) throws IOException {
            if (value == null) {
                out.nullValue();
                return;
            }
            JsonElement parsed;
            try {
                // Text that parses as JSON is written as that value, so 123 becomes the number 123
                // and {"a":1} becomes an object.
                parsed = JsonParser.parseString(value);
            } catch (RuntimeException notJson) {
                // Text that does not parse is written as an ordinary JSON string.
                out.value(value);
                return;
            }
            Streams.write(parsed, out);
        }

        @Override
        public String read(JsonReader in) throws IOException {
            JsonElement e = JsonParser.parseReader(in);
            if (e.isJsonNull()) return null;
            // A JSON string gives its content without quotes. Numbers, booleans, arrays and
            // objects give their JSON text, so the number 12 gives 12 as text.
            return e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() ? e.getAsString() : e.toString();
        }
    }
}
