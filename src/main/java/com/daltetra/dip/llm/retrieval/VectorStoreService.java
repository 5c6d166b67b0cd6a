/*
 * Keeps each local knowledge bank as one JSON file holding its documents, their embeddings and the
 * id of the LLM that embedded them. build_NT embeds documents in batches through embed_NT and
 * swaps the whole file in. search_NT reloads the file on every call, embeds the query the same way
 * and ranks all documents with cosine. delete drops the folder. Remote store types are refused by
 * both build and search.
 */
package com.daltetra.dip.llm.retrieval;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import org.springframework.stereotype.Service;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.governance.GuardrailsPipelineSettings;
import com.daltetra.dip.llm.governance.GuardrailsPipelineUtils;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.LLMMeshClient;
import com.daltetra.dip.llm.online.LLMMeshClientFactory;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.gson.JsonObject;

/**
 * The local vector store of knowledge banks: the documents of a bank with their embeddings, kept as
 * {@code knowledge_banks/<KEY>/<id>/vectors.json} of the data directory. Documents and queries are
 * embedded by the bank's embedding LLM; a search ranks the documents by cosine similarity.
 */
@Service
public class VectorStoreService {
    static DKULogger logger = DKULogger.getLogger("dku.llm.retrieval");

    /**
     * Documents per embedding request: 70 documents go out as batches of 32, 32 and 6.
     */
    static final int EMBEDDING_BATCH_SIZE = 32;

    /** A document of a bank: its text, the metadata of its row, and its embedding. */
    public static class StoredDocument {
        public String text;
        public JsonObject metadata = new JsonObject();
        public double[] vector;
    }

    /**
     * The file's content; the embedding LLM id is recorded so a search can detect a store built
     * with another LLM.
     */
    static class StoreContent {
        String embeddingLLMId;
        long buildTime;
        List<StoredDocument> documents = new ArrayList<>();
    }

    /** A document found by a search, its score the cosine similarity to the query. */
    public static class ScoredDocument {
        public String text;
        public double score;
        public JsonObject metadata;
    }

    public static File getStoreFolder(String projectKey, String id) {
        return ApplicationConfigurator.getFile("knowledge_banks", projectKey, id);
    }

    private static void failIfRemote(RetrievableKnowledge rk) {
        // A bank with no store type counts as local.
        if (rk.vectorStoreType != null && rk.vectorStoreType.hasConnection) {
            throw new IllegalArgumentException("The vector store of knowledge bank " + rk.getFullId() + " is a remote " + rk.vectorStoreType
                    + " store: only local vector stores are built and searched by this program");
        }
    }

    /** Embeds the documents (text and metadata set) and replaces the bank's store with them. */
    public void build_NT(AuthCtx authCtx, RetrievableKnowledge rk, List<StoredDocument> documents, Consumer<String> log) throws Exception {
        failIfRemote(rk);
        StoreContent content = new StoreContent();
        content.embeddingLLMId = rk.embeddingLLMId;
        // Embeddings are written into the caller's own StoredDocument objects, matched by index to
        // the results of embed_NT. An embedding failure aborts the build before any file is
        // touched, so the previous store stays in place.
        for (int start = 0; start < documents.size(); start += EMBEDDING_BATCH_SIZE) {
            List<StoredDocument> batch = documents.subList(start, Math.min(documents.size(), start + EMBEDDING_BATCH_SIZE));
            List<double[]> vectors = embed_NT(authCtx, rk, batch.stream().map(d -> d.text).toList());
            for (int i = 0; i < batch.size(); i++) batch.get(i).vector = vectors.get(i);
            // For 70 documents this logs 32/70, 64/70 and 70/70.
            log.accept("Embedded " + (start + batch.size()) + "/" + documents.size() + " documents with " + rk.embeddingLLMId);
        }
        content.documents = documents;
        content.buildTime = System.currentTimeMillis();
        File folder = getStoreFolder(rk.projectKey, rk.id);
        Files.createDirectories(folder.toPath());
        // Written to a temporary file first and then moved over vectors.json with ATOMIC_MOVE. A
        // concurrent search therefore reads either the old store or the new one, never a partial
        // file. If the file system cannot move atomically, the move throws.
        File tmp = new File(folder, "vectors.json.tmp");
        Files.writeString(tmp.toPath(), JSON.json(content), StandardCharsets.UTF_8);
        Files.move(tmp.toPath(), new File(folder, "vectors.json").toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        logger.info("Built knowledge bank " + rk.getFullId() + " with " + documents.size() + " documents");
    }

    /** The documents closest to the query, best first. */
    public List<ScoredDocument> search_NT(AuthCtx authCtx, RetrievableKnowledge rk, String query, int maxDocuments) throws Exception {
        failIfRemote(rk);
        File f = new File(getStoreFolder(rk.projectKey, rk.id), "vectors.json");
        // An unbuilt bank, or one whose store folder was deleted, fails here before any embedding
        // call.
        if (!f.isFile()) throw new IllegalStateException("Knowledge bank " + rk.getFullId() + " is not built yet");
        StoreContent content = JSON.parse(Files.readString(f.toPath(), StandardCharsets.UTF_8), StoreContent.class);
        // Skipped when the bank names no embedding LLM. Otherwise the query and the documents must
        // come from the same LLM for their scores to be comparable.
        if (rk.embeddingLLMId != null && !rk.embeddingLLMId.equals(content.embeddingLLMId)) {
            throw new IllegalStateException("Knowledge bank " + rk.getFullId() + " was built with " + content.embeddingLLMId
                    + ", not with its embedding LLM " + rk.embeddingLLMId + ": build it again");
        }
        double[] q = embed_NT(authCtx, rk, List.of(query)).get(0);
        List<ScoredDocument> ret = new ArrayList<>();
        for (StoredDocument d : content.documents) {
            ScoredDocument sd = new ScoredDocument();
            sd.text = d.text;
            sd.metadata = d.metadata;
            sd.score = cosine(q, d.vector);
            ret.add(sd);
        }
        // Highest score first; List.sort is stable, so equal scores keep the stored order.
        ret.sort(Comparator.comparingDouble((ScoredDocument sd) -> sd.score).reversed());
        // A negative maxDocuments gives an empty list, and one above the store size gives all
        // documents. The result is a view of the sorted list.
        return ret.subList(0, Math.min(Math.max(maxDocuments, 0), ret.size()));
    }

    public void delete(String projectKey, String id) throws IOException {
        FileUtils.deleteDirectory(getStoreFolder(projectKey, id));
    }

    /**
     * Cosine similarity: for (1, 0) and (1, 1) it is 1 / sqrt(2), about 0.707. Vectors of
     * different lengths throw, and a zero vector scores 0 instead of dividing by zero.
     */
    static double cosine(double[] a, double[] b) {
        if (a.length != b.length) throw new IllegalStateException("Embeddings of different sizes: " + a.length + " and " + b.length);
        double dot = 0, na = 0, nb = 0;
        for (int i = 0; i < a.length; i++) {
            dot += a[i] * b[i];
            na += a[i] * a[i];
            nb += b[i] * b[i];
        }
        return na == 0 || nb == 0 ? 0 : dot / Math.sqrt(na * nb);
    }

    /** The embeddings of the texts by the bank's embedding LLM, through the LLM mesh with its connection's guardrails. */
    private List<double[]> embed_NT(AuthCtx authCtx, RetrievableKnowledge rk, List<String> texts) throws Exception {
        // One mesh client per call, with the guardrails set at connection and LLM level for this
        // ref; it is closed when the batch is done.
        LLMStructuredRef llmRef = LLMStructuredRef.decodeId(rk.embeddingLLMId);
        GuardrailsPipelineSettings guardrails = GuardrailsPipelineUtils.getConnectionAndLLMLevelSettings(authCtx, rk.projectKey, llmRef);
        List<LLMClient.EmbeddingQuery> queries = new ArrayList<>();
        for (String text : texts) {
            LLMClient.EmbeddingQuery q = new LLMClient.EmbeddingQuery();
            q.text = text;
            queries.add(q);
        }
        try (LLMMeshClient client = LLMMeshClientFactory.get(authCtx, rk.projectKey, llmRef, guardrails, null, queries.size())) {
            List<double[]> ret = new ArrayList<>();
            for (LLMClient.SimpleEmbeddingResponseOrError r : client.embedQueries(queries, new LLMClient.EmbeddingSettings())) {
                // Any failed or empty response fails the whole call. Results keep the order the
                // client returns them in, and build_NT matches that order to its batch by index.
                if (!r.ok || r.embedding == null) throw new IllegalStateException("Embedding with " + rk.embeddingLLMId + " failed: " + r.errorMessage);
                ret.add(r.embedding);
            }
            return ret;
        }
    }
}
