/*
 * Describes a channel read from JSON whose configuration has to be built as the concrete params
 * class of its type. registerJSON installs, once, a Gson factory for IntegrationChannel. The
 * factory reads the whole object, removes configuration, lets the default adapter read the rest,
 * looks the type up in IntegrationChannelsRegistry and then reads configuration as that type's
 * params class. Writing is left to the default adapter, and the with-methods set a field and
 * return the same object for chaining.
 */
package com.daltetra.dip.integrations;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.daltetra.dip.security.IntegrationChannelPermissionsService.IntegrationChannelPermissionItem;
import com.daltetra.dip.utils.JSON;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

/**
 * A messaging channel of the instance: its type, its settings (of the class its type names) and who may
 * send through it.
 */
public class IntegrationChannel {
    public String id;
    public String type;
    public IntegrationChannelParams configuration;
    /**
     * Starts as an empty list; withPermissions replaces it with the given list object itself.
     */
    public List<IntegrationChannelPermissionItem> permissions = new ArrayList<>();

    /**
     * Guarded by the class lock that registerJSON holds.
     */
    private static boolean registered;

    /**
     * Teaches {@link JSON} to read {@code configuration} as the params class of the channel's {@code type}
     * (and the type as the registry names it); done once.
     */
    public static synchronized void registerJSON() {
        if (registered) return;
        // The flag is set under the lock before registering, so repeated or concurrent calls
        // install one factory only.
        registered = true;
        JSON.registerFactory(new TypeAdapterFactory() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> token) {
                // Other types get null, so Gson falls back to its other adapters for them.
                if (token.getRawType() != IntegrationChannel.class) return null;
                // The delegate is the adapter Gson would use without this factory, so calling it
                // does not come back here.
                TypeAdapter<IntegrationChannel> delegate = (TypeAdapter<IntegrationChannel>) gson.getDelegateAdapter(this, token);
                return (TypeAdapter<T>) new TypeAdapter<IntegrationChannel>() {
                    @Override
                    public void write(JsonWriter out, IntegrationChannel value) throws IOException {
                        delegate.write(out, value);
                    }

                    @Override
                    public IntegrationChannel read(JsonReader in) throws IOException {
                        JsonElement e = JsonParser.parseReader(in);
                        // A non-object, such as JSON null, is left to the delegate.
                        if (!e.isJsonObject()) return delegate.fromJsonTree(e);
                        // Removing configuration from a copy leaves the element read from the
                        // stream untouched. It also keeps the delegate from reading configuration
                        // as the abstract params class.
                        JsonObject o = e.getAsJsonObject().deepCopy();
                        JsonElement conf = o.remove("configuration");
                        IntegrationChannel channel = delegate.fromJsonTree(o);
                        IntegrationChannelsRegistry.IntegrationChannelMeta meta;
                        try {
                            meta = IntegrationChannelsRegistry.getMeta(channel.type);
                        } catch (Error err) {
                            // The registry signals an unknown or missing type with an Error, which
                            // becomes a JsonParseException carrying the registry's message.
                            throw new JsonParseException(err.getMessage());
                        }
                        // The type is rewritten to the registry's name, so "SLACK" is read back as
                        // "slack".
                        channel.type = meta.getType();
                        // A missing or null configuration leaves the field null. Otherwise the
                        // full gson, with its registered factories, reads it; for "slack" that
                        // means WebhookChannelParams.
                        if (conf != null && !conf.isJsonNull()) channel.configuration = gson.fromJson(conf, meta.paramsClass());
                        return channel;
                    }
                };
            }
        });
    }

    public String getId() {
        return id;
    }

    public IntegrationChannel withId(String id) {
        this.id = id;
        return this;
    }

    public IntegrationChannelParams getConfiguration() {
        return configuration;
    }

    public IntegrationChannel withConfiguration(IntegrationChannelParams configuration) {
        this.configuration = configuration;
        return this;
    }

    public IntegrationChannel withPermissions(List<IntegrationChannelPermissionItem> permissions) {
        this.permissions = permissions;
        return this;
    }
}
