/*
 * Exercises the project-scoped public API for knowledge banks, retrieval-augmented LLMs and agents
 * against a running backend. Setup starts the backend, launches a Python LLM provider process and
 * registers it as a connection, creates project MESH with a reader holding only READ_CONF, and
 * backs a filesystem dataset faq with a three-row CSV. Tests build banks from faq through an
 * embed_dataset recipe and a job, search them, wire them into retrieval-augmented LLMs and check
 * CRUD and permission status codes. All tests share the project, connection and dataset, and each
 * creates its own banks or agents rather than reusing another test's.
 */
package com.daltetra.dip.server.api;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.daltetra.dip.BackendHarness;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

class PublicAPILLMMeshCRUDControllerTest {
    /**
     * Base path of every project call; it ends with a slash so suffixes such as "knowledge-banks/"
     * append directly.
     */
    static final String P = "/publicapi/projects/MESH/";
    /**
     * Kept so stop() can end the provider process after all tests.
     */
    static Process llmProvider;
    /**
     * API key of user mesh-reader; reads made with it must succeed and writes must return 403.
     */
    static String readerKey;

    @BeforeAll
    static void start() throws Exception {
        BackendHarness.start();
        // The provider's error output goes to the test's own stderr, while its standard output
        // stays piped so the port can be read next.
        llmProvider = new ProcessBuilder("python3", new File("../stubs/llm_provider.py").getAbsolutePath(), "--port", "0", "--models", "embed-1,chat-1")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String line = new BufferedReader(new InputStreamReader(llmProvider.getInputStream(), StandardCharsets.UTF_8)).readLine();
        connectLLM("http://localhost:" + line.split(" ")[1] + "/v1");

        readerKey = BackendHarness.createUserWithKey("mesh-reader");
        SerializedProject p = new SerializedProject();
        p.projectKey = "MESH";
        p.name = "MESH";
        p.permissions.add(BackendHarness.item("mesh-reader", ProjectLevelPrivilegeType.READ_CONF));
        BackendHarness.createProject(p);

        // Files written under this temporary root are what the filesystem connection serves.
        File root = Files.createTempDirectory("mesh-files").toFile();
        // The connection must exist before the dataset refers to it by name.
        ok(call("POST", "/publicapi/admin/connections/", adminKey(), "{\"name\":\"mesh-files\",\"type\":\"Filesystem\",\"params\":{\"root\":\"" + root + "\"}}"));
        ok(call("POST", P + "datasets/", adminKey(), "{\"projectKey\":\"MESH\",\"name\":\"faq\",\"type\":\"Filesystem\",\"params\":{\"connection\":\"mesh-files\",\"path\":\"/faq\"},"
                + "\"schema\":{\"columns\":[{\"name\":\"id\",\"type\":\"string\"},{\"name\":\"answer\",\"type\":\"string\"}]}}"));
        // The dataset path /faq resolves to this directory under the connection root.
        Files.createDirectories(new File(root, "faq").toPath());
        // Three rows q1 to q3, and only q1 mentions invoices, which the search and completion
        // tests expect to rank first.
        Files.writeString(new File(root, "faq/part-1.csv").toPath(), "id,answer\nq1,Invoices are paid by bank transfer within thirty days\n"
                + "q2,The office cafeteria serves lunch from noon to two\nq3,Passwords must be changed every ninety days\n");
    }

    @AfterAll
    static void stop() {
        // Null when setup failed before the process was started.
        if (llmProvider != null) llmProvider.destroy();
    }

    /** An LLM connection to the stand-in provider. */
    static void connectLLM(String baseURL) throws Exception {
        // Registers chat-1 and embed-1; only embed-1 is marked for TEXT_EMBEDDING_EXTRACTION, and
        // every bank here uses it for embeddings.
        ok(call("POST", "/publicapi/admin/connections/", adminKey(), "{\"name\":\"meshllm\",\"type\":\"CustomLLM\",\"params\":{\"url\":\"" + baseURL + "\"},"
                + "\"llmParams\":{\"models\":[{\"id\":\"chat-1\"},{\"id\":\"embed-1\",\"purposes\":[\"TEXT_EMBEDDING_EXTRACTION\"]}]}}"));
    }

    static String llmId(String model) {
        // For example, llmId("embed-1") gives "customllm:meshllm:embed-1", joining the connection
        // name from connectLLM with the model id.
        return "customllm:meshllm:" + model;
    }

    /**
     * Fails with the response body as the message unless the status is 200, then returns the
     * response for chaining.
     */
    static BackendHarness.Response ok(BackendHarness.Response r) {
        assertEquals(200, r.status(), r.body());
        return r;
    }

    static String createKnowledgeBank(String name) throws Exception {
        // Returns the id assigned by the server, not the name; all later paths use that id.
        return ok(call("POST", P + "knowledge-banks/", adminKey(), "{\"name\":\"" + name + "\",\"vectorStoreType\":\"FAISS\",\"embeddingLLMId\":\"" + llmId("embed-1") + "\"}"))
                .json().get("id").getAsString();
    }

    static BackendHarness.Response search(String kbId, String query, String key) throws Exception {
        // Query and params are URL-encoded into the query string; maxDocuments 2 caps the hits, so
        // a search over the three indexed rows returns two.
        return call("POST", P + "knowledge-banks/" + kbId + "/search?query=" + URLEncoder.encode(query, StandardCharsets.UTF_8)
                + "&params=" + URLEncoder.encode("{\"maxDocuments\":2}", StandardCharsets.UTF_8), key, null);
    }

    /** Builds the bank from dataset faq by an embed_dataset recipe of the given name. */
    static void buildKnowledgeBank(String kb, String recipe) throws Exception {
        // The recipe embeds column answer of dataset faq into the bank whose id is kb.
        ok(call("POST", P + "recipes/", adminKey(), "{\"recipePrototype\":{\"type\":\"embed_dataset\",\"name\":\"" + recipe + "\",\"params\":{\"knowledgeColumn\":\"answer\"},"
                + "\"inputs\":{\"main\":{\"items\":[{\"ref\":\"faq\"}]}},\"outputs\":{\"main\":{\"items\":[{\"ref\":\"" + kb + "\"}]}}},\"creationSettings\":{\"rawCreation\":true}}"));
        // The job is started by naming the bank as its output.
        String job = ok(call("POST", P + "jobs/", adminKey(), "{\"outputs\":[{\"id\":\"" + kb + "\"}]}")).json().get("id").getAsString();
        String state = "RUNNING";
        // Polls at most 300 times every 100 ms, about 30 seconds; state starts as RUNNING so at
        // least one read happens, and any state other than RUNNING or NOT_STARTED ends the loop.
        for (int i = 0; i < 300 && (state.equals("RUNNING") || state.equals("NOT_STARTED")); i++) {
            Thread.sleep(100);
            state = ok(call("GET", P + "jobs/" + job + "/", adminKey(), null)).json().get("state").getAsString();
        }
        // On failure the message is the log of activity recipe + "_NP", for example
        // "embed_faq_NP".
        assertEquals("DONE", state, call("GET", P + "jobs/" + job + "/log?activity=" + recipe + "_NP", adminKey(), null).body());
    }

    @Test
    void knowledgeBankIsBuiltFromItsDatasetAndSearched() throws Exception {
        String kb = createKnowledgeBank("FAQ");
        buildKnowledgeBank(kb, "embed_faq");

        // Searched with the reader's key, so READ_CONF is enough to query a bank.
        JsonArray docs = ok(search(kb, "when are invoices paid", readerKey)).json().getAsJsonArray("documents");
        assertEquals(2, docs.size());
        JsonObject first = docs.get(0).getAsJsonObject();
        assertEquals("Invoices are paid by bank transfer within thirty days", first.get("text").getAsString());
        assertEquals("q1", first.getAsJsonObject("metadata").get("id").getAsString());
        // Hits are returned with the higher score first.
        assertTrue(first.get("score").getAsDouble() > docs.get(1).getAsJsonObject().get("score").getAsDouble());
    }

    @Test
    void unbuiltKnowledgeBankAnswersAnErrorAndUnknownOneIs404() throws Exception {
        String kb = createKnowledgeBank("Empty");
        // A bank that exists but was never built still answers 200, with the failure carried in
        // error.message.
        JsonObject r = ok(search(kb, "anything", adminKey())).json();
        assertTrue(r.getAsJsonObject("error").get("message").getAsString().contains("not built"), r.toString());
        assertEquals(404, search("nosuchkb", "anything", adminKey()).status());
        assertEquals(404, call("GET", P + "knowledge-banks/nosuchkb", adminKey(), null).status());
    }

    @Test
    void knowledgeBankCrud() throws Exception {
        String kb = createKnowledgeBank("Notes");
        JsonObject got = ok(call("GET", P + "knowledge-banks/" + kb, adminKey(), null)).json();
        assertEquals("Notes", got.get("name").getAsString());
        // The reader's list must contain the id as a quoted string.
        assertTrue(ok(call("GET", P + "knowledge-banks", readerKey, null)).body().contains("\"" + kb + "\""));

        got.addProperty("name", "Team notes");
        assertEquals("Team notes", ok(call("PUT", P + "knowledge-banks/" + kb, adminKey(), got.toString())).json().get("name").getAsString());
        // got still carries the new name, so only the id differs; a body id unlike the path id is
        // refused with 400.
        got.addProperty("id", "other");
        assertEquals(400, call("PUT", P + "knowledge-banks/" + kb, adminKey(), got.toString()).status());

        assertEquals(204, call("DELETE", P + "knowledge-banks/" + kb, adminKey(), null).status());
        assertEquals(404, call("GET", P + "knowledge-banks/" + kb, adminKey(), null).status());
    }

    @Test
    void creationRequiresTheStoreFields() throws Exception {
        String llm = llmId("embed-1");
        // Missing embeddingLLMId is refused.
        assertEquals(400, call("POST", P + "knowledge-banks/", adminKey(), "{\"name\":\"x\",\"vectorStoreType\":\"FAISS\"}").status());
        // A store type that needs a connection, sent without one, is refused; the next request
        // adds a connection but no indexName and is still refused.
        assertEquals(400, call("POST", P + "knowledge-banks/", adminKey(), "{\"name\":\"x\",\"vectorStoreType\":\"PINECONE\",\"embeddingLLMId\":\"" + llm + "\"}").status());
        assertEquals(400, call("POST", P + "knowledge-banks/", adminKey(), "{\"name\":\"x\",\"vectorStoreType\":\"PINECONE\",\"connection\":\"pc\",\"embeddingLLMId\":\"" + llm + "\"}").status());
        // With both connection and indexName the bank is created and indexName is echoed back.
        assertEquals("my_index", ok(call("POST", P + "knowledge-banks/", adminKey(), "{\"name\":\"es\",\"vectorStoreType\":\"ELASTICSEARCH\",\"connection\":\"es\","
                + "\"indexName\":\"my_index\",\"embeddingLLMId\":\"" + llm + "\"}")).json().get("indexName").getAsString());
    }

    @Test
    void retrievalAugmentedLLMAnswersWithItsNearestDocuments() throws Exception {
        String kb = createKnowledgeBank("Helpdesk FAQ");
        buildKnowledgeBank(kb, "embed_helpdesk");
        String id = ok(call("POST", P + "retrieval-augmented-llms", adminKey(), "{\"name\":\"Desk\",\"llmId\":\"" + llmId("chat-1") + "\",\"knowledgeBankRef\":\"" + kb + "\"}"))
                .json().get("id").getAsString();
        JsonObject got = ok(call("GET", P + "retrieval-augmented-llms/" + id, adminKey(), null)).json();
        // Edits the first version's settings in place and PUTs the whole object back.
        got.getAsJsonArray("versions").get(0).getAsJsonObject().getAsJsonObject("ragllmSettings").addProperty("maxDocuments", 1);
        ok(call("PUT", P + "retrieval-augmented-llms/" + id, adminKey(), got.toString()));
        // The llmId prefix "retrieval-augmented-llm:" sends the completion through the RAG LLM
        // with this id.
        JsonObject r = ok(call("POST", P + "llms/completions", adminKey(), "{\"llmId\":\"retrieval-augmented-llm:" + id
                + "\",\"queries\":[{\"messages\":[{\"role\":\"user\",\"content\":\"When are invoices paid?\"}]}]}")).json().getAsJsonArray("responses").get(0).getAsJsonObject();
        assertTrue(r.get("text").getAsString().contains("bank transfer within thirty days"), r.toString());
        // Sources are the parts of the first artifact; maxDocuments 1 leaves exactly one, the q1
        // record.
        JsonArray sources = r.getAsJsonArray("artifacts").get(0).getAsJsonObject().getAsJsonArray("parts");
        assertEquals(1, sources.size());
        assertEquals("q1", sources.get(0).getAsJsonObject().getAsJsonObject("records").get("id").getAsString());
    }

    @Test
    void retrievalAugmentedLLMCrud() throws Exception {
        String kb = createKnowledgeBank("For RAG");
        String id = ok(call("POST", P + "retrieval-augmented-llms", adminKey(), "{\"name\":\"Helpdesk\",\"llmId\":\"" + llmId("chat-1") + "\",\"knowledgeBankRef\":\"" + kb + "\"}"))
                .json().get("id").getAsString();
        JsonObject got = ok(call("GET", P + "retrieval-augmented-llms/" + id, adminKey(), null)).json();
        // A newly created RAG LLM has v1 as its active version.
        assertEquals("v1", got.get("activeVersion").getAsString());
        assertEquals(kb, got.getAsJsonArray("versions").get(0).getAsJsonObject().getAsJsonObject("ragllmSettings").get("knowledgeBankRef").getAsString());
        assertTrue(ok(call("GET", P + "retrieval-augmented-llms", readerKey, null)).body().contains("\"" + id + "\""));

        got.getAsJsonArray("versions").get(0).getAsJsonObject().getAsJsonObject("ragllmSettings").addProperty("maxDocuments", 7);
        assertEquals(200, call("PUT", P + "retrieval-augmented-llms/" + id, adminKey(), got.toString()).status());
        assertTrue(ok(call("GET", P + "retrieval-augmented-llms/" + id, adminKey(), null)).body().contains("\"maxDocuments\":7"));

        assertEquals(204, call("DELETE", P + "retrieval-augmented-llms/" + id, adminKey(), null).status());
        assertEquals(404, call("GET", P + "retrieval-augmented-llms/" + id, adminKey(), null).status());
        // A knowledgeBankRef naming no bank gives 404 rather than 400.
        assertEquals(404, call("POST", P + "retrieval-augmented-llms", adminKey(), "{\"name\":\"x\",\"llmId\":\"l\",\"knowledgeBankRef\":\"nosuchkb\"}").status());
    }

    @Test
    void agentCrud() throws Exception {
        String tools = ok(call("POST", P + "agents", adminKey(), "{\"name\":\"Router\",\"type\":\"TOOLS_USING_AGENT\"}")).json().get("id").getAsString();
        String python = ok(call("POST", P + "agents", adminKey(), "{\"name\":\"Coder\",\"type\":\"PYTHON_AGENT\"}")).json().get("id").getAsString();
        String list = ok(call("GET", P + "agents", readerKey, null)).body();
        assertTrue(list.contains("\"" + tools + "\"") && list.contains("\"" + python + "\""), list);

        JsonObject got = ok(call("GET", P + "agents/" + python, adminKey(), null)).json();
        assertEquals("PYTHON_AGENT", got.get("type").getAsString());
        // Python agents keep pythonAgentSettings in each version; the code set here is read back
        // below.
        got.getAsJsonArray("versions").get(0).getAsJsonObject().getAsJsonObject("pythonAgentSettings").addProperty("code", "print('hi')");
        assertEquals(200, call("PUT", P + "agents/" + python, adminKey(), got.toString()).status());
        assertTrue(ok(call("GET", P + "agents/" + python, adminKey(), null)).body().contains("print('hi')"));
        // A tools-using agent created without settings has mode SIMPLE.
        assertEquals("SIMPLE", ok(call("GET", P + "agents/" + tools, adminKey(), null)).json().getAsJsonArray("versions").get(0).getAsJsonObject()
                .getAsJsonObject("toolsUsingAgentSettings").get("mode").getAsString());

        // LLM_GENERIC is not accepted as an agent type.
        assertEquals(400, call("POST", P + "agents", adminKey(), "{\"name\":\"x\",\"type\":\"LLM_GENERIC\"}").status());
        // Agent ids are refused with 400 on the retrieval-augmented-llms routes, for reads and
        // deletes alike.
        assertEquals(400, call("GET", P + "retrieval-augmented-llms/" + tools, adminKey(), null).status());
        assertEquals(400, call("DELETE", P + "retrieval-augmented-llms/" + python, adminKey(), null).status());
        assertEquals(204, call("DELETE", P + "agents/" + tools, adminKey(), null).status());
        assertEquals(404, call("GET", P + "agents/" + tools, adminKey(), null).status());
    }

    @Test
    void readerCannotWrite() throws Exception {
        String kb = createKnowledgeBank("Read only");
        // Gives the reader an existing agent to try to overwrite.
        String agent = ok(call("POST", P + "agents", adminKey(), "{\"name\":\"Kept\",\"type\":\"STRUCTURED_AGENT\"}")).json().get("id").getAsString();
        assertEquals(403, call("POST", P + "knowledge-banks/", readerKey, "{\"name\":\"x\",\"vectorStoreType\":\"FAISS\",\"embeddingLLMId\":\"e\"}").status());
        assertEquals(403, call("DELETE", P + "knowledge-banks/" + kb, readerKey, null).status());
        assertEquals(403, call("POST", P + "agents", readerKey, "{\"name\":\"x\",\"type\":\"TOOLS_USING_AGENT\"}").status());
        assertEquals(403, call("PUT", P + "agents/" + agent, readerKey, "{\"versions\":[]}").status());
        // A user with no grant on MESH cannot even list banks.
        assertEquals(403, call("GET", P + "knowledge-banks", BackendHarness.createUserWithKey("mesh-outsider"), null).status());
    }
}
