/*
 * Holds three shared Gson instances (compact, pretty, and pretty with nulls), all built from one
 * growing list of type adapter factories, and wraps them in helpers that write, parse, copy and
 * compare objects. Each factory registration rebuilds all three, so a factory affects only Gsons
 * fetched after it is registered; a Gson already handed out by gson() keeps the old factory set.
 * The static block adds the PolyJSON factory right after the field initializers run.
 */
package com.daltetra.dip.utils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.stream.JsonWriter;
import com.google.gson.stream.JsonReader;
import com.google.gson.reflect.TypeToken;

import com.daltetra.dip.utils.polyjson.PolyJSONTypeAdapterFactory;

/**
 * The one Gson of the program: the API bodies, the config files and the logs all go through it.
 * Polymorphic types register a {@link TypeAdapterFactory} that reads and writes their discriminator field.
 */
public class JSON {
    /**
     * Declared before the Gson fields so it exists when their initializers call build; it is
     * guarded by the class monitor that build and registerFactory take.
     */
    private static final List<TypeAdapterFactory> factories = new ArrayList<>();
    /**
     * Volatile so that threads reading without the lock see a rebuild made by registerFactory.
     */
    private static volatile Gson gson = build(false, false);
    private static volatile Gson prettyGson = build(true, false);
    private static volatile Gson prettyWithNullsGson = build(true, true);

    private static synchronized Gson build(boolean pretty, boolean nulls) {
        // Every variant writes NaN and infinite numbers and leaves characters such as < and &
        // unescaped; only pretty printing and null writing differ.
        GsonBuilder b = new GsonBuilder().serializeSpecialFloatingPointValues().disableHtmlEscaping();
        for (TypeAdapterFactory f : factories) b.registerTypeAdapterFactory(f);
        if (pretty) b.setPrettyPrinting();
        if (nulls) b.serializeNulls();
        return b.create();
    }

    public static synchronized void registerFactory(TypeAdapterFactory factory) {
        factories.add(factory);
        gson = build(false, false);
        prettyGson = build(true, false);
        prettyWithNullsGson = build(true, true);
    }

    /**
     * Reads and writes the abstract type {@code base} (and its abstract subtypes) as the concrete class
     * that its {@code type} field names; an unknown or missing type fails with the given exception.
     */
    public static <B> void registerPolymorphic(Class<B> base, Map<String, Class<? extends B>> types,
                                               Function<String, ? extends RuntimeException> unknownType) {
        registerFactory(new TypeAdapterFactory() {
            @Override
            public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> token) {
                Class<? super T> raw = token.getRawType();
                // Only abstract types under base get this adapter; concrete classes return null
                // here and fall through to Gson's other factories, which is also why writeAs below
                // does not loop back into this adapter.
                if (!base.isAssignableFrom(raw) || !Modifier.isAbstract(raw.getModifiers())) return null;
                return new TypeAdapter<T>() {
                    @Override
                    public void write(JsonWriter out, T value) throws IOException {
                        if (value == null) {
                            out.nullValue();
                        } else {
                            // Writes with the adapter of the runtime class from the Gson passed to
                            // create, so a nested value keeps the pretty or null settings of the
                            // Gson writing the outer one.
                            writeAs(gson, out, value, value.getClass());
                        }
                    }

                    @Override
                    @SuppressWarnings("unchecked")
                    public T read(JsonReader in) throws IOException {
                        // The whole value is parsed into a tree first, since the type field may
                        // come after the fields that depend on it.
                        JsonElement e = JsonParser.parseReader(in);
                        if (e.isJsonNull()) return null;
                        JsonElement type = e.isJsonObject() ? e.getAsJsonObject().get("type") : null;
                        Class<? extends B> clazz = type == null || !type.isJsonPrimitive() ? null : types.get(type.getAsString());
                        // A missing type, a non-string type, or a type that maps to a class
                        // outside the requested abstract type all end in the caller's exception;
                        // for example, reading abstract subtype A with a type naming sibling
                        // subtype B fails even though B is a known type.
                        if (clazz == null || !raw.isAssignableFrom(clazz)) {
                            throw unknownType.apply("Unknown or unexpected " + base.getSimpleName() + " type: " + type + " (known: " + types.keySet() + ")");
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

    static {
        registerFactory(new PolyJSONTypeAdapterFactory());
    }

    public static Gson gson() {
        return gson;
    }

    /** A Gson that writes nulls and refuses NaN and infinite numbers. */
    public static Gson gsonForNoNaNAndNull() {
        // Built anew on each call and without serializeSpecialFloatingPointValues, so writing NaN
        // or an infinity makes Gson throw; the lock is the class monitor that registerFactory
        // holds, so the list cannot change while it is read.
        GsonBuilder b = new GsonBuilder().serializeNulls().disableHtmlEscaping();
        synchronized (JSON.class) {
            for (TypeAdapterFactory f : factories) b.registerTypeAdapterFactory(f);
        }
        return b.create();
    }

    public static String json(Object o) {
        return gson.toJson(o);
    }

    public static String pretty(Object o) {
        return prettyGson.toJson(o);
    }

    public static String forFilePrettyWithNulls(Object o) {
        return prettyWithNullsGson.toJson(o);
    }

    /** For log lines: never throws. */
    public static String log(Object o) {
        try {
            return json(o);
        } catch (RuntimeException e) {
            return String.valueOf(o);
        }
    }

    public static String prettyLog(Object o) {
        try {
            return pretty(o);
        } catch (RuntimeException e) {
            return String.valueOf(o);
        }
    }

    /** The start of the JSON form, cut at maxLength characters. */
    public static String sampleJson(Object o, int maxLength) {
        String s = log(o);
        // The result can be up to maxLength + 3 characters long because of the ellipsis.
        return s.length() <= maxLength ? s : s.substring(0, maxLength) + "...";
    }

    public static <T> T parse(String s, Class<T> clazz) {
        return gson.fromJson(s, clazz);
    }

    public static <T> T parse(String s, Type type) {
        return gson.fromJson(s, type);
    }

    public static <T> T parse(String s, TypeToken<T> type) {
        return gson.fromJson(s, type.getType());
    }

    public static <T> T parse(JsonElement e, Class<T> clazz) {
        return gson.fromJson(e, clazz);
    }

    public static <T> T parseFile(File f, Class<T> clazz) throws IOException {
        return parse(Files.readString(f.toPath(), StandardCharsets.UTF_8), clazz);
    }

    @SuppressWarnings("unchecked")
    public static <T> T deepCopy(T o) {
        if (o == null) return null;
        return (T) gson.fromJson(gson.toJsonTree(o), o.getClass());
    }

    /** A copy of the object made with the given Gson (e.g. one that writes nulls). */
    @SuppressWarnings("unchecked")
    public static <T> T deepCopy(T o, Gson with) {
        if (o == null) return null;
        return (T) with.fromJson(with.toJsonTree(o), o.getClass());
    }

    public static JsonObject toJsonObject(Object o) {
        return gson.toJsonTree(o).getAsJsonObject();
    }

    public static boolean jsonEquals(Object a, Object b) {
        return gson.toJsonTree(a).equals(gson.toJsonTree(b));
    }

    /** The discriminator of a polymorphic object: its "type" field. */
    public static String getType(Object o) {
        JsonElement type = toJsonObject(o).get("type");
        return type == null || type.isJsonNull() ? null : type.getAsString();
    }

    public static <T> T parse(java.io.InputStream in, Class<T> clazz) {
        // The stream is not closed here; the caller owns it.
        return gson.fromJson(new java.io.InputStreamReader(in, StandardCharsets.UTF_8), clazz);
    }

    public static <T> T parse(JsonElement e, TypeToken<T> type) {
        return gson.fromJson(e, type.getType());
    }

    public static <T> T parse(java.io.InputStream in, TypeToken<T> type) {
        return gson.fromJson(new java.io.InputStreamReader(in, StandardCharsets.UTF_8), type.getType());
    }
}
