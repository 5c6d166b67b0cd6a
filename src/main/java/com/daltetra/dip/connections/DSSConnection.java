/*
 * Base of every stored connection. TYPES ties each JSON type string to its class, and registerJSON
 * hands that map to JSON, so reading a connection builds the right subclass and reports bad
 * configs as API errors. Each subclass passes its TYPE to the constructor and supplies validate.
 * isUsableBy decides access from the caller's admin flag, the usableBy policy, the owner and the
 * allowed groups. Variable expansion writes the whole connection to JSON text, replaces the
 * placeholders, parses it back by its type field and copies the public fields onto this object.
 */
package com.daltetra.dip.connections;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.daltetra.dip.dao.ConnectionMetadataDAO;
import com.daltetra.dip.exceptions.APIIllegalArgumentException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.connections.ConnectionCodes;
import com.daltetra.dip.utils.JSON;

/**
 * A connection to where data lives (a database, a folder, ...), stored in {@code config/connections.json}.
 * In JSON, the {@code type} field tells the kind of connection, and {@code params} its settings.
 */
public abstract class DSSConnection {
    /** The kinds of connections, by their {@code type}. */
    static final Map<String, Class<? extends DSSConnection>> TYPES = Map.ofEntries(
            Map.entry(PostgreSQLConnection.TYPE, PostgreSQLConnection.class),
            Map.entry(MariaDBConnection.TYPE, MariaDBConnection.class),
            Map.entry(FilesystemConnection.TYPE, FilesystemConnection.class),
            Map.entry(HDFSConnection.TYPE, HDFSConnection.class),
            Map.entry(ElasticSearchConnection.TYPE, ElasticSearchConnection.class),
            Map.entry(IcebergConnection.TYPE, IcebergConnection.class),
            Map.entry(KafkaConnection.TYPE, KafkaConnection.class),
            Map.entry(EC2Connection.TYPE, EC2Connection.class),
            Map.entry(DatabricksVolumeConnection.TYPE, DatabricksVolumeConnection.class),
            Map.entry(SageMakerConnection.TYPE, SageMakerConnection.class),
            Map.entry(GCSConnection.TYPE, GCSConnection.class),
            Map.entry(SharePointOnlineConnection.TYPE, SharePointOnlineConnection.class),
            Map.entry(VertexAIModelDeploymentConnection.TYPE, VertexAIModelDeploymentConnection.class),
            Map.entry(DatabricksModelDeploymentConnection.TYPE, DatabricksModelDeploymentConnection.class),
            Map.entry(AzureConnection.TYPE, AzureConnection.class),
            Map.entry(AzureMLConnection.TYPE, AzureMLConnection.class),
            Map.entry(TwitterConnection.TYPE, TwitterConnection.class),
            Map.entry(PineconeConnection.TYPE, PineconeConnection.class),
            Map.entry(MilvusConnection.TYPE, MilvusConnection.class),
            Map.entry(AzureAISearchConnection.TYPE, AzureAISearchConnection.class),
            Map.entry(OpenAIConnection.TYPE, OpenAIConnection.class),
            Map.entry(AzureOpenAIConnection.TYPE, AzureOpenAIConnection.class),
            Map.entry(AzureAIFoundryConnection.TYPE, AzureAIFoundryConnection.class),
            Map.entry(NvidiaNimConnection.TYPE, NvidiaNimConnection.class),
            Map.entry(CohereConnection.TYPE, CohereConnection.class),
            Map.entry(MistralAIConnection.TYPE, MistralAIConnection.class),
            Map.entry(AnthropicConnection.TYPE, AnthropicConnection.class),
            Map.entry(BedrockConnection.TYPE, BedrockConnection.class),
            Map.entry(SageMakerGenericLLMConnection.TYPE, SageMakerGenericLLMConnection.class),
            Map.entry(AzureLLMConnection.TYPE, AzureLLMConnection.class),
            Map.entry(MosaicMLConnection.TYPE, MosaicMLConnection.class),
            Map.entry(VertexAILLMConnection.TYPE, VertexAILLMConnection.class),
            Map.entry(DatabricksLLMConnection.TYPE, DatabricksLLMConnection.class),
            Map.entry(SnowflakeCortexLLMConnection.TYPE, SnowflakeCortexLLMConnection.class),
            Map.entry(CustomLLMConnection.TYPE, CustomLLMConnection.class),
            Map.entry(HuggingFaceInferenceAPIConnection.TYPE, HuggingFaceInferenceAPIConnection.class),
            Map.entry(SQSConnection.TYPE, SQSConnection.class),
            Map.entry(MongoDBConnection.TYPE, MongoDBConnection.class),
            Map.entry(DynamoDBConnection.TYPE, DynamoDBConnection.class),
            Map.entry(CassandraConnection.TYPE, CassandraConnection.class),
            Map.entry(RemoteMCPConnection.TYPE, RemoteMCPConnection.class),
            Map.entry(HuggingFaceLocalConnection.TYPE, HuggingFaceLocalConnection.class),
            Map.entry(TeradataConnection.TYPE, TeradataConnection.class));

    /**
     * Guards registerJSON so the map is handed to JSON once per JVM; it is only read and written
     * under the class lock of the synchronized method.
     */
    private static boolean registered;

    /** Teaches {@link JSON} the JSON form of connections (by their {@code type}); done once, when the store starts. */
    public static synchronized void registerJSON() {
        // Later calls return at once, so several start paths may call registerJSON without
        // registering twice.
        if (registered) return;
        registered = true;
        // The lambda turns JSON's error messages about connection JSON into API errors with the
        // bad-connection-config code.
        JSON.registerPolymorphic(DSSConnection.class, TYPES,
                message -> new APIIllegalArgumentException(ConnectionCodes.ERR_CONNECTION_API_BAD_CONFIG, message));
    }

    /**
     * ALL lets any caller use the connection; ALLOWED limits it to admins, the owner and members
     * of allowedGroups (see isUsableBy).
     */
    public enum UsableBy { ALL, ALLOWED }

    /** The policies of {@link #usableBy}, as the external catalog names them. */
    public interface ConnectionUsableBy {
        UsableBy ALL = UsableBy.ALL;
        UsableBy ALLOWED = UsableBy.ALLOWED;
    }

    public String name;
    /**
     * Set from the subclass's TYPE by the constructor; it is also the key that picks the class in
     * TYPES when a connection is read from JSON.
     */
    public String type;
    /** The user who made the connection; the owner may use it, and save and test it without being admin. */
    public String owner;
    /** Everyone may use the connection, or only the members of {@link #allowedGroups}. */
    public UsableBy usableBy = UsableBy.ALL;
    /**
     * Checked against the caller's groups only when usableBy is ALLOWED; isUsableBy treats a null
     * list like an empty one.
     */
    public List<String> allowedGroups = new ArrayList<>();
    /** The external-catalog metadata of the connection, filled when connections are listed for admins. */
    public ConnectionMetadataDAO.ConnectionMetadataWithState indexingMetadata;

    /**
     * Subclasses pass their TYPE constant, so type always matches the TYPES key of their class.
     */
    protected DSSConnection(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /** Whether the caller may use the connection: admins, its owner, and whom {@link #usableBy} lets in. */
    public boolean isUsableBy(AuthCtx authCtx) {
        // No auth context means no access, even for a connection usable by all.
        if (authCtx == null) return false;
        // Admins and ALL connections pass before the owner and groups are looked at.
        if (authCtx.isAdmin() || usableBy == UsableBy.ALL) return true;
        // Compared with the caller's associated DSS user; a null owner never matches.
        if (owner != null && owner.equals(authCtx.getAssociatedDSSUser())) return true;
        // With allowedGroups [a, b] and a caller in group b, anyMatch finds b and returns true; an
        // empty or null list denies.
        return allowedGroups != null && allowedGroups.stream().anyMatch(authCtx.getGroups()::contains);
    }

    /** Replaces {@code ${var}} in the settings by the variables' values; unknown variables stay. */
    public void expandParametersInPlaceAtDAOLevelUsingGlobalContextOnly(Map<String, String> variables) {
        // Writing the whole connection as text lets one replace reach every string setting, name,
        // owner and nested params included.
        String json = JSON.json(this);
        for (Map.Entry<String, String> v : variables.entrySet()) {
            // Each value is JSON-encoded and its outer quotes stripped, so quotes and backslashes
            // stay escaped inside JSON strings: a value a"b is inserted as a\"b. Replacement is
            // literal, and a value that itself holds ${other} can be replaced again by a later
            // entry, depending on map order.
            json = json.replace("${" + v.getKey() + "}", JSON.json(v.getValue()).replaceAll("^\"|\"$", ""));
        }
        // Parsed back by its type field, giving a new instance of the same subclass holding the
        // expanded values.
        DSSConnection expanded = JSON.parse(json, DSSConnection.class);
        // getFields lists only public fields, inherited ones included, so name, owner, params and
        // the like are copied back; non-public state keeps its old value.
        for (java.lang.reflect.Field f : getClass().getFields()) {
            // Static fields belong to the class, not to this instance, so they are not copied.
            if (java.lang.reflect.Modifier.isStatic(f.getModifiers())) continue;
            try {
                f.set(this, f.get(expanded));
            } catch (IllegalAccessException e) {
                // Rethrown unchecked, so callers see no checked exception; fields copied before
                // the failure keep their new values.
                throw new IllegalStateException(e);
            }
        }
    }

    /** Checks the settings of the kind of connection before they are saved; throws IllegalArgumentException. */
    public abstract void validate();

    /** Whether the caller may use the connection as it is, with no credentials of their own: the same as {@link #isUsableBy}, no connection here holding per-user credentials. */
    public boolean isFreelyUsableBy(AuthCtx authCtx) {
        // Subclasses may override this; here it defers wholly to isUsableBy.
        return isUsableBy(authCtx);
    }
}
