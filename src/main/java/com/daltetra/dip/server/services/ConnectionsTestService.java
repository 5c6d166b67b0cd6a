/*
 * Checks whether a stored connection can reach its service, and reports the outcome as a
 * ConnectionTestResult subtype. SQL and folder connections go through test, which logs in and runs
 * SELECT 1 or checks the root folder; the per-type SQL methods copy that result into their own
 * subtype with fill. Iceberg and Kafka tests list namespaces or topics. Every other type goes
 * through probe, which sends an HTTP GET or opens a TCP socket to the connection's URL. Failures
 * become results with connectionOK false and a message, through failed, except for what is thrown
 * before a test's try begins.
 */
package com.daltetra.dip.server.services;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.kafka.clients.admin.AdminClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.AnthropicConnection;
import com.daltetra.dip.connections.AzureAIFoundryConnection;
import com.daltetra.dip.connections.AzureAISearchConnection;
import com.daltetra.dip.connections.AzureConnection;
import com.daltetra.dip.connections.AzureLLMConnection;
import com.daltetra.dip.connections.AzureMLConnection;
import com.daltetra.dip.connections.AzureOpenAIConnection;
import com.daltetra.dip.connections.BedrockConnection;
import com.daltetra.dip.connections.CassandraConnection;
import com.daltetra.dip.connections.CohereConnection;
import com.daltetra.dip.connections.CustomLLMConnection;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.DatabricksLLMConnection;
import com.daltetra.dip.connections.DatabricksModelDeploymentConnection;
import com.daltetra.dip.connections.DatabricksVolumeConnection;
import com.daltetra.dip.connections.DynamoDBConnection;
import com.daltetra.dip.connections.EC2Connection;
import com.daltetra.dip.connections.ElasticSearchConnection;
import com.daltetra.dip.connections.FilesystemConnection;
import com.daltetra.dip.connections.GCSConnection;
import com.daltetra.dip.connections.HuggingFaceInferenceAPIConnection;
import com.daltetra.dip.connections.IcebergConnection;
import com.daltetra.dip.connections.KafkaConnection;
import com.daltetra.dip.connections.MilvusConnection;
import com.daltetra.dip.connections.MistralAIConnection;
import com.daltetra.dip.connections.MongoDBConnection;
import com.daltetra.dip.connections.MosaicMLConnection;
import com.daltetra.dip.connections.NvidiaNimConnection;
import com.daltetra.dip.connections.OpenAIConnection;
import com.daltetra.dip.connections.PineconeConnection;
import com.daltetra.dip.connections.PostgreSQLConnection;
import com.daltetra.dip.connections.RemoteMCPConnection;
import com.daltetra.dip.connections.RemoteServiceConnection;
import com.daltetra.dip.connections.SQSConnection;
import com.daltetra.dip.connections.SageMakerConnection;
import com.daltetra.dip.connections.SageMakerGenericLLMConnection;
import com.daltetra.dip.connections.SharePointOnlineConnection;
import com.daltetra.dip.connections.SnowflakeCortexLLMConnection;
import com.daltetra.dip.connections.TwitterConnection;
import com.daltetra.dip.connections.VertexAILLMConnection;
import com.daltetra.dip.connections.VertexAIModelDeploymentConnection;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ExceptionUtils;

/**
 * Tests that a connection reaches its data: an SQL connection logs in and runs a trivial query; a
 * folder connection checks that its root is a folder it can read and write.
 */
@Service
public class ConnectionsTestService {
    static DKULogger logger = DKULogger.getLogger("dku.connections.test");

    @Autowired private PasswordEncryptionService passwordEncryptionService;
    @Autowired private ConnectionsService connectionsService;

    /**
     * This client is shared by every HTTP probe, with connecting limited to 10 s and each request
     * to 30 s in probe. A client built this way does not follow redirects, so a 3xx answer counts
     * as a failed test.
     */
    private static final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    /**
     * This is the base result. Each test type answers with its own subtype, and failed, named and
     * fill work on any of them.
     */
    public static class ConnectionTestResult {
        public String connectionName;
        public String connectionType;
        /**
         * Stays false unless a test reaches its end without error.
         */
        public boolean connectionOK;
        /** Why the test failed. */
        public String connectionErrorMsg;
        /** What was reached, when the test succeeded. */
        public String details;
    }

    /** Runs outside any transaction, on the connection as read. */
    public ConnectionTestResult test(AuthCtx authCtx, DSSConnection connection) {
        // Name and type are set before the try, so they are present even when the test fails.
        ConnectionTestResult ret = new ConnectionTestResult();
        ret.connectionName = connection.name;
        ret.connectionType = connection.getType();
        try {
            if (connection instanceof AbstractSQLConnection sql) {
                ret.details = testSQL(sql);
            } else if (connection instanceof FilesystemConnection fs) {
                ret.details = testFolder(fs);
            } else {
                throw ErrorContext.iaef("Connections of type %s cannot be tested", connection.getType());
            }
            ret.connectionOK = true;
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            // Other failures are logged with their stack and turned into a message that includes
            // the chain of causes.
            logger.info("Test of connection " + connection.name + " by " + authCtx + " failed", e);
            ret.connectionErrorMsg = ExceptionUtils.getMessageWithCauses(e);
        }
        return ret;
    }

    private String testSQL(AbstractSQLConnection sql) throws Exception {
        // The stored password may or may not be encrypted, and decryptIfEncrypted hands open the
        // clear one. The JDBC connection is closed when the method ends.
        try (Connection c = sql.open(passwordEncryptionService.decryptIfEncrypted(sql.params.password))) {
            // A null connection is reported as a failure here instead of throwing later on first
            // use.
            if (c == null) throw new IllegalStateException("The JDBC driver does not accept the connection's URL");
            try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT 1")) {
                // The query must give at least one row whose first column is 1.
                if (!rs.next() || rs.getInt(1) != 1) throw new IllegalStateException("SELECT 1 gave no row with 1");
            }
            DatabaseMetaData md = c.getMetaData();
            // Details read like "<product> <version> as <user>", taken from the driver's metadata.
            return md.getDatabaseProductName() + " " + md.getDatabaseProductVersion() + " as " + md.getUserName();
        }
    }

    private String testFolder(FilesystemConnection fs) {
        // A root that holds ${projectKey} is tested down to its fixed part.
        File root = new File(StringUtils.substringBefore(fs.params.root, "${"));
        // For example, root "/data/${projectKey}/in" is tested as "/data/", and a root without
        // "${" is tested whole. A null root makes substringBefore give null and new File throw,
        // which test records as a failure.
        if (!root.isDirectory()) throw new IllegalStateException("Not a folder: " + root);
        // Both rights are needed, as seen by the server process.
        if (!root.canRead() || !root.canWrite()) throw new IllegalStateException("Cannot read and write folder " + root);
        return "Folder " + root + " can be read and written";
    }

    /** Sets the result as failed with the message. */
    static <T extends ConnectionTestResult> T failed(T result, String message) {
        // Only status and message change; name and type stay as they were.
        result.connectionOK = false;
        result.connectionErrorMsg = message;
        return result;
    }

    /**
     * The error factories build a failed result straight from an exception or message without
     * running a test. They set no connection name or type. This type serves the EC2 and SageMaker
     * tests.
     */
    public static class EC2LikeConnectionTestResult extends ConnectionTestResult {
        public static EC2LikeConnectionTestResult error(Throwable e) {
            return failed(new EC2LikeConnectionTestResult(), ExceptionUtils.getMessageWithCauses(e));
        }
    }

    public static class DatabricksLikeConnectionTestResult extends ConnectionTestResult {
        public static DatabricksLikeConnectionTestResult error(String message) {
            return failed(new DatabricksLikeConnectionTestResult(), message);
        }
    }

    /**
     * Serves both the GCS and the Vertex AI model deployment tests.
     */
    public static class GCSLikeConnectionTestResult extends ConnectionTestResult {
        public static GCSLikeConnectionTestResult error(Throwable e) {
            return failed(new GCSLikeConnectionTestResult(), ExceptionUtils.getMessageWithCauses(e));
        }
    }

    public static class SharePointOnlineLikeConnectionTestResult extends ConnectionTestResult {
        public static SharePointOnlineLikeConnectionTestResult error(Throwable e) {
            return failed(new SharePointOnlineLikeConnectionTestResult(), ExceptionUtils.getMessageWithCauses(e));
        }
    }

    public static class DatabricksModelDeploymentConnectionTestResult extends ConnectionTestResult {
        public static DatabricksModelDeploymentConnectionTestResult error(Throwable e) {
            return failed(new DatabricksModelDeploymentConnectionTestResult(), ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * Serves both the Azure and the Azure ML tests.
     */
    public static class AzureLikeConnectionTestResult extends ConnectionTestResult {
        public static AzureLikeConnectionTestResult error(Throwable e) {
            return failed(new AzureLikeConnectionTestResult(), ExceptionUtils.getMessageWithCauses(e));
        }
    }

    public static class TwitterTestResult extends ConnectionTestResult {
        public static TwitterTestResult error(Throwable e) {
            return failed(new TwitterTestResult(), ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * Serves the Pinecone, Milvus and Azure AI Search tests.
     */
    public static class VectorStoreConnectionTestResult extends ConnectionTestResult {
        public static VectorStoreConnectionTestResult error(Throwable e) {
            return failed(new VectorStoreConnectionTestResult(), ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * Serves every LLM test method below.
     */
    public static class LLMConnectionTestResult extends ConnectionTestResult {
        public static LLMConnectionTestResult error(Throwable e) {
            return failed(new LLMConnectionTestResult(), ExceptionUtils.getMessageWithCauses(e));
        }
    }

    public static class HuggingFaceTestResult extends ConnectionTestResult {
        public static HuggingFaceTestResult error(Throwable e) {
            return failed(new HuggingFaceTestResult(), ExceptionUtils.getMessageWithCauses(e));
        }
    }

    public static class KafkaTestResult extends ConnectionTestResult {
        /**
         * Topic names in sorted order, filled only when listing succeeds.
         */
        public List<String> topics;
        public static KafkaTestResult error(Throwable e) {
            return failed(new KafkaTestResult(), ExceptionUtils.getMessageWithCauses(e));
        }
    }

    public static class KsqlTestResult extends ConnectionTestResult {
        public static KsqlTestResult error(Throwable e) {
            return failed(new KsqlTestResult(), ExceptionUtils.getMessageWithCauses(e));
        }
    }

    public static class SQSTestResult extends ConnectionTestResult {
        public static SQSTestResult error(Throwable e) {
            return failed(new SQSTestResult(), ExceptionUtils.getMessageWithCauses(e));
        }
    }

    public static class ElasticSearchConnectionTestResult extends ConnectionTestResult {
        public static ElasticSearchConnectionTestResult error(Throwable e) {
            return failed(new ElasticSearchConnectionTestResult(), ExceptionUtils.getMessageWithCauses(e));
        }
    }

    public static class RemoteMCPConnectionTestResult extends ConnectionTestResult {
        public static RemoteMCPConnectionTestResult error(Throwable e) {
            return failed(new RemoteMCPConnectionTestResult(), ExceptionUtils.getMessageWithCauses(e));
        }
    }

    public static class MongoDBConnectionTestResult extends ConnectionTestResult {
        /** Given back as posted, so the caller can match answers to tests. */
        public Integer sequenceId;
        /** The settings are wrong: the service was not called. */
        public static MongoDBConnectionTestResult configError(String message) {
            return failed(new MongoDBConnectionTestResult(), message);
        }
    }

    public static class DynamoDBConnectionTestResult extends ConnectionTestResult {
        /** Given back as posted, so the caller can match answers to tests. */
        public Integer sequenceId;
        /** The settings are wrong: the service was not called. */
        public static DynamoDBConnectionTestResult configError(String message) {
            return failed(new DynamoDBConnectionTestResult(), message);
        }
    }

    public static class IcebergConnectionTestResult extends ConnectionTestResult {
        /** The settings are wrong: the service was not called. */
        public static IcebergConnectionTestResult configError(String message) {
            return failed(new IcebergConnectionTestResult(), message);
        }
    }

    public static class CassandraConnectionTestResult extends ConnectionTestResult {
        /** The settings are wrong: the service was not called. */
        public static CassandraConnectionTestResult configError(String message) {
            return failed(new CassandraConnectionTestResult(), message);
        }
    }

    public static class SQLConnectionTestResult extends ConnectionTestResult {
        public static SQLConnectionTestResult error(Throwable e) {
            return failed(new SQLConnectionTestResult(), ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * Runs test and copies its five fields into an SQLConnectionTestResult with fill. An
     * IllegalArgumentException from test passes through to the caller.
     */
    public SQLConnectionTestResult testSQL_NOTRANSACTION(String massImportTargetProjectKey, AbstractSQLConnection connection, AuthCtx authCtx) {
        return fill(new SQLConnectionTestResult(), test(authCtx, connection));
    }

    /**
     * Follows the same path as testSQL_NOTRANSACTION, through test and fill.
     */
    public SQLConnectionTestResult testPostgreSQL(AuthCtx authCtx, PostgreSQLConnection connection) {
        return fill(new SQLConnectionTestResult(), test(authCtx, connection));
    }

    public ElasticSearchConnectionTestResult testElasticSearch(AuthCtx authCtx, ElasticSearchConnection connection) {
        // Probes the connection's URL without an API key: http(s) URLs get a GET, and other
        // schemes get a TCP connect.
        return probe(new ElasticSearchConnectionTestResult(), connection, connection.params.url, null);
    }

    /** Lists the namespaces of the catalog. */
    public IcebergConnectionTestResult testIceberg(AuthCtx authCtx, IcebergConnection connection) {
        // named sets name and type up front, because this method fills the result itself instead
        // of going through probe.
        IcebergConnectionTestResult ret = named(new IcebergConnectionTestResult(), connection);
        try {
            List<String> namespaces = connectionsService.listIcebergNamespaces_noThread(connection, authCtx, null);
            ret.connectionOK = true;
            ret.details = namespaces.size() + " namespaces at " + connection.params.catalogUrl;
        } catch (Exception e) {
            // Any failure becomes a failed result: an HTTP status, an unexpected JSON shape or an
            // interrupt.
            failed(ret, ExceptionUtils.getMessageWithCauses(e));
        }
        return ret;
    }

    /** Lists the topics of the cluster. */
    public KafkaTestResult testKafka(AuthCtx authCtx, KafkaConnection connection) {
        KafkaTestResult ret = named(new KafkaTestResult(), connection);
        Properties props = connection.getClientProperties();
        // putIfAbsent keeps timeouts the connection already sets; otherwise requests give up after
        // 10 s.
        props.putIfAbsent("request.timeout.ms", "10000");
        props.putIfAbsent("default.api.timeout.ms", "10000");
        // The admin client is closed by the try-with-resources, also when listing fails.
        try (AdminClient admin = AdminClient.create(props)) {
            // get waits at most 15 s, beyond the 10 s client timeouts, and a TimeoutException
            // lands in the catch. The TreeSet sorts and de-duplicates the names before they are
            // copied to a list.
            ret.topics = new ArrayList<>(new TreeSet<>(admin.listTopics().names().get(15, TimeUnit.SECONDS)));
            ret.connectionOK = true;
            ret.details = ret.topics.size() + " topics at " + connection.params.bootstrapServers;
        } catch (Exception e) {
            failed(ret, ExceptionUtils.getMessageWithCauses(e));
        }
        return ret;
    }

    /** Reads the server information of the ksqlDB server of the connection's property {@code ksql.url}. */
    public KsqlTestResult testKsql(KafkaConnection connection) {
        String url = connection.params.properties == null ? null : connection.params.properties.get("ksql.url");
        // A missing property map or a blank ksql.url fails at once, and no request is made.
        if (StringUtils.isBlank(url)) return failed(named(new KsqlTestResult(), connection), "No ksqlDB server: set the property ksql.url of the connection");
        return probe(new KsqlTestResult(), connection, StringUtils.removeEnd(url, "/") + "/info", null);
    }

    public EC2LikeConnectionTestResult testEC2(AuthCtx authCtx, EC2Connection connection) {
        // The connection goes to the RemoteServiceConnection probe: its URL plus its test path is
        // probed with its apiKey as bearer token. The same holds for each one-line test method
        // below.
        return probe(new EC2LikeConnectionTestResult(), connection);
    }

    public DatabricksLikeConnectionTestResult testDatabricksVolume(AuthCtx authCtx, DatabricksVolumeConnection connection) {
        return probe(new DatabricksLikeConnectionTestResult(), connection);
    }

    public EC2LikeConnectionTestResult testSageMaker_NT(AuthCtx authCtx, SageMakerConnection connection) {
        return probe(new EC2LikeConnectionTestResult(), connection);
    }

    public GCSLikeConnectionTestResult testGCS(GCSConnection connection, AuthCtx authCtx) {
        return probe(new GCSLikeConnectionTestResult(), connection);
    }

    public SharePointOnlineLikeConnectionTestResult testSharePointOnline(SharePointOnlineConnection connection, AuthCtx authCtx) {
        return probe(new SharePointOnlineLikeConnectionTestResult(), connection);
    }

    public GCSLikeConnectionTestResult testVertexAIModelDeployment(VertexAIModelDeploymentConnection connection, AuthCtx authCtx) {
        return probe(new GCSLikeConnectionTestResult(), connection);
    }

    public DatabricksModelDeploymentConnectionTestResult testDatabricksModelDeployment(DatabricksModelDeploymentConnection connection, AuthCtx authCtx) {
        return probe(new DatabricksModelDeploymentConnectionTestResult(), connection);
    }

    public AzureLikeConnectionTestResult testAzure(AuthCtx authCtx, AzureConnection connection) {
        return probe(new AzureLikeConnectionTestResult(), connection);
    }

    public AzureLikeConnectionTestResult testAzureML_NT(AuthCtx authCtx, AzureMLConnection connection) {
        return probe(new AzureLikeConnectionTestResult(), connection);
    }

    public TwitterTestResult testTwitter(TwitterConnection connection) {
        return probe(new TwitterTestResult(), connection);
    }

    public VectorStoreConnectionTestResult testPinecone(PineconeConnection connection) {
        return probe(new VectorStoreConnectionTestResult(), connection);
    }

    public VectorStoreConnectionTestResult testMilvus(MilvusConnection connection) {
        return probe(new VectorStoreConnectionTestResult(), connection);
    }

    public VectorStoreConnectionTestResult testAzureAISearch(AzureAISearchConnection connection, AuthCtx authCtx) {
        return probe(new VectorStoreConnectionTestResult(), connection);
    }

    public LLMConnectionTestResult testOpenAI(OpenAIConnection connection, AuthCtx authCtx) {
        // All LLM connections are probed the same way; only the result type groups them.
        return probe(new LLMConnectionTestResult(), connection);
    }

    public LLMConnectionTestResult testAzureOpenAI(AzureOpenAIConnection connection, AuthCtx authCtx) {
        return probe(new LLMConnectionTestResult(), connection);
    }

    public LLMConnectionTestResult testAzureAIFoundry(AzureAIFoundryConnection connection, AuthCtx authCtx) {
        return probe(new LLMConnectionTestResult(), connection);
    }

    public LLMConnectionTestResult testNvidiaNim(NvidiaNimConnection connection, AuthCtx authCtx) {
        return probe(new LLMConnectionTestResult(), connection);
    }

    public LLMConnectionTestResult testCohere(CohereConnection connection, AuthCtx authCtx) {
        return probe(new LLMConnectionTestResult(), connection);
    }

    public LLMConnectionTestResult testMistralAI(MistralAIConnection connection, AuthCtx authCtx) {
        return probe(new LLMConnectionTestResult(), connection);
    }

    public LLMConnectionTestResult testAnthropic(AnthropicConnection connection, AuthCtx authCtx) {
        return probe(new LLMConnectionTestResult(), connection);
    }

    public LLMConnectionTestResult testBedrock(BedrockConnection connection, AuthCtx authCtx) {
        return probe(new LLMConnectionTestResult(), connection);
    }

    public LLMConnectionTestResult testSageMakerGenericLLM(SageMakerGenericLLMConnection connection, AuthCtx authCtx) {
        return probe(new LLMConnectionTestResult(), connection);
    }

    public LLMConnectionTestResult testAzureLLM(AzureLLMConnection connection, AuthCtx authCtx) {
        return probe(new LLMConnectionTestResult(), connection);
    }

    public LLMConnectionTestResult testMosaic(MosaicMLConnection connection, AuthCtx authCtx) {
        return probe(new LLMConnectionTestResult(), connection);
    }

    public LLMConnectionTestResult testVertexAILLM(VertexAILLMConnection connection, AuthCtx authCtx) {
        return probe(new LLMConnectionTestResult(), connection);
    }

    public LLMConnectionTestResult testDatabricksLLM(DatabricksLLMConnection connection, AuthCtx authCtx) {
        return probe(new LLMConnectionTestResult(), connection);
    }

    public LLMConnectionTestResult testSnowflakeCortexLLM(SnowflakeCortexLLMConnection connection, AuthCtx authCtx) {
        return probe(new LLMConnectionTestResult(), connection);
    }

    public LLMConnectionTestResult testCustomLLM(CustomLLMConnection connection, AuthCtx authCtx) {
        return probe(new LLMConnectionTestResult(), connection);
    }

    public HuggingFaceTestResult testHuggingFace(AuthCtx authCtx, HuggingFaceInferenceAPIConnection connection) {
        return probe(new HuggingFaceTestResult(), connection);
    }

    public SQSTestResult testSQS(AuthCtx authCtx, SQSConnection connection) {
        return probe(new SQSTestResult(), connection);
    }

    public RemoteMCPConnectionTestResult testRemoteMCP(AuthCtx authCtx, RemoteMCPConnection connection) {
        return probe(new RemoteMCPConnectionTestResult(), connection);
    }

    public MongoDBConnectionTestResult testMongoDB(AuthCtx authCtx, MongoDBConnection connection) {
        return probe(new MongoDBConnectionTestResult(), connection);
    }

    public DynamoDBConnectionTestResult testDynamoDB(AuthCtx authCtx, DynamoDBConnection connection) {
        return probe(new DynamoDBConnectionTestResult(), connection);
    }

    public CassandraConnectionTestResult testCassandra(AuthCtx authCtx, CassandraConnection connection) {
        return probe(new CassandraConnectionTestResult(), connection);
    }

    /**
     * Only name and type are set; status and messages keep their defaults until the test sets
     * them.
     */
    private static <T extends ConnectionTestResult> T named(T result, DSSConnection connection) {
        result.connectionName = connection.name;
        result.connectionType = connection.getType();
        return result;
    }

    /**
     * Copies every field that ConnectionTestResult declares. Fields a subtype adds, such as
     * KafkaTestResult.topics, are not copied.
     */
    private static <T extends ConnectionTestResult> T fill(T result, ConnectionTestResult from) {
        result.connectionName = from.connectionName;
        result.connectionType = from.connectionType;
        result.connectionOK = from.connectionOK;
        result.connectionErrorMsg = from.connectionErrorMsg;
        result.details = from.details;
        return result;
    }

    private <T extends ConnectionTestResult> T probe(T result, RemoteServiceConnection connection) {
        // validate runs outside the try of the probe below, so what it throws reaches the caller
        // instead of becoming a failed result.
        connection.validate();
        return probe(result, connection, StringUtils.removeEnd(connection.params.url, "/") + connection.getTestPath(), connection.params.apiKey);
    }

    /**
     * Calls the service at the URL: an HTTP GET (with the API key as bearer token) that must answer 2xx,
     * or, for other schemes, a TCP connection to the URL's host and port.
     */
    private <T extends ConnectionTestResult> T probe(T result, DSSConnection connection, String url, String apiKey) {
        // Name and type are set first, so every outcome carries them.
        named(result, connection);
        try {
            // A malformed URL makes URI.create throw, and the catch below records it as a failure.
            URI uri = URI.create(url);
            // The scheme match is exact and lowercase. Anything else, such as "HTTPS" or "tcp",
            // takes the socket branch.
            if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
                HttpRequest.Builder b = HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(30)).GET();
                // A blank key sends no Authorization header.
                if (StringUtils.isNotBlank(apiKey)) b.header("Authorization", "Bearer " + apiKey);
                HttpResponse<String> r = httpClient.send(b.build(), HttpResponse.BodyHandlers.ofString());
                // Integer division keeps the hundreds digit: 204 gives 2 and passes, while 301 or
                // 404 fail.
                if (r.statusCode() / 100 != 2) {
                    // The body is cut to 500 characters, ending in an ellipsis when longer, in
                    // both the failure message and the success details.
                    return failed(result, "HTTP " + r.statusCode() + " from " + uri + ": " + StringUtils.abbreviate(r.body(), 500));
                }
                result.details = "HTTP " + r.statusCode() + " from " + uri + ": " + StringUtils.abbreviate(r.body(), 500);
            } else {
                if (uri.getHost() == null || uri.getPort() < 0) throw ErrorContext.iaef("No host and port in %s", url);
                try (Socket socket = new Socket()) {
                    // Only the TCP connect is attempted, with a 10 s timeout; nothing is sent, and
                    // the socket closes right after.
                    socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort()), 10000);
                }
                result.details = "Reached " + uri.getHost() + ":" + uri.getPort();
            }
            result.connectionOK = true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            failed(result, "Interrupted");
        } catch (Exception e) {
            logger.info("Test of connection " + connection.name + " failed", e);
            failed(result, ExceptionUtils.getMessageWithCauses(e));
        }
        return result;
    }
}
