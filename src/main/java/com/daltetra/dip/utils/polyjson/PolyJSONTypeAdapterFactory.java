/*
 * Gson factory that adds polymorphism to any class carrying PolyJSON on itself or on a superclass.
 * For an abstract type it reads the JSON as a tree, looks up the discriminator field and hands the
 * tree to Gson's adapter for the mapped subclass. For a concrete type it reads with Gson's next
 * adapter for that type. When writing any value, it serializes with the adapter for the value's
 * runtime class and puts the discriminator first in the object if the field is missing. Because
 * delegate adapters skip this factory, the mapped subclasses are read and written without looping
 * back into it.
 */
package com.daltetra.dip.utils.polyjson;

import java.io.IOException;
import java.lang.reflect.Modifier;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.Streams;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

/**
 * Reads and writes the classes under a {@link PolyJSON} base: an abstract type is read as the
 * subclass its discriminator names; every mapped object is written with its discriminator.
 */
public class PolyJSONTypeAdapterFactory implements TypeAdapterFactory {
    /**
     * Walks from c up the superclass chain, stopping before Object; the nearest annotation wins,
     * so a subclass annotated itself overrides its base's mapping.
     */
    private static PolyJSON findAnnotation(Class<?> c) {
        for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
            PolyJSON p = k.getAnnotation(PolyJSON.class);
            if (p != null) return p;
        }
        return null;
    }

    /**
     * Only an exact class match counts, so a subclass of a mapped class that has no mapping of its
     * own gets no discriminator when written.
     */
    private static String typeOf(PolyJSON p, Class<?> c) {
        for (Mapping m : p.value()) {
            if (m.value() == c) return m.type();
        }
        return null;
    }

    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> token) {
        // Returning null for classes without the annotation lets Gson fall through to its other
        // factories.
        Class<? super T> raw = token.getRawType();
        PolyJSON poly = findAnnotation(raw);
        if (poly == null) return null;
        TypeAdapterFactory self = this;
        // Only abstract types dispatch on the discriminator; concrete ones, including the mapped
        // subclasses themselves, read through their own delegate adapter.
        boolean dispatch = Modifier.isAbstract(raw.getModifiers());
        // getDelegateAdapter skips this factory, so the delegate is Gson's normal adapter and
        // using it cannot recurse into this one.
        TypeAdapter<T> own = dispatch ? null : gson.getDelegateAdapter(self, token);
        return new TypeAdapter<T>() {
            @Override
            @SuppressWarnings("unchecked")
            public void write(JsonWriter out, T value) throws IOException {
                if (value == null) {
                    out.nullValue();
                    return;
                }
                Class<?> runtime = value.getClass();
                // For an abstract raw type, no instance can have runtime == raw, so the null own
                // adapter is never used here.
                TypeAdapter<Object> adapter = runtime == raw ? (TypeAdapter<Object>) own
                        : (TypeAdapter<Object>) gson.getDelegateAdapter(self, TypeToken.get(runtime));
                JsonElement tree = adapter.toJsonTree(value);
                PolyJSON p = findAnnotation(runtime);
                String type = p == null ? null : typeOf(p, runtime);
                // An object that already has the field keeps its own value, and non-object trees
                // such as arrays are written unchanged.
                if (type != null && tree.isJsonObject() && !tree.getAsJsonObject().has(p.typeProperty())) {
                    // A fresh object is built so that the discriminator comes first, followed by
                    // the fields in their original order; for example {"r":2} written as mapped
                    // type "circle" becomes {"type":"circle","r":2}.
                    JsonObject withType = new JsonObject();
                    withType.addProperty(p.typeProperty(), type);
                    tree.getAsJsonObject().entrySet().forEach(e -> withType.add(e.getKey(), e.getValue()));
                    tree = withType;
                }
                Streams.write(tree, out);
            }

            @Override
            @SuppressWarnings("unchecked")
            public T read(JsonReader in) throws IOException {
                // The whole value is parsed into a tree first, because the discriminator may come
                // after other fields.
                JsonElement e = JsonParser.parseReader(in);
                if (e.isJsonNull()) return null;
                if (!dispatch) return own.fromJsonTree(e);
                // A discriminator that is absent, or that is an object, array or JSON null, all
                // fail with the missing-field error.
                JsonElement type = e.isJsonObject() ? e.getAsJsonObject().get(poly.typeProperty()) : null;
                if (type == null || !type.isJsonPrimitive()) {
                    throw new JsonParseException("Missing field '" + poly.typeProperty() + "' for " + raw.getSimpleName());
                }
                for (Mapping m : poly.value()) {
                    // The first mapping with a matching string whose class is assignable to the
                    // requested type wins; mappings of classes outside this type are skipped, so
                    // reading {"type":"circle"} as an unrelated abstract base fails as unknown.
                    if (m.type().equals(type.getAsString()) && raw.isAssignableFrom(m.value())) {
                        // Asking for the concrete mapped class re-enters this factory as a
                        // non-dispatching adapter, which then reads through that class's delegate.
                        return (T) gson.getAdapter(m.value()).fromJsonTree(e);
                    }
                }
                throw new JsonParseException("Unknown " + poly.typeProperty() + " '" + type.getAsString() + "' for " + raw.getSimpleName());
            }
        };
    }
}
