/*
 * Adds knowledge-bank retrieval in front of an inner LLMClient. Every completion, plain or
 * streamed, first searches the bank with the text of the last user message. That message is then
 * rewritten into a prompt carrying the documents found, and the call is delegated to the inner
 * client. The documents come back as a SOURCES artifact. Usage figures and closing are forwarded
 * to the inner client.
 */
package com.daltetra.dip.llm.online;

import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;

import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.llm.retrieval.VectorStoreService;
import com.daltetra.dip.llm.retrieval.VectorStoreService.ScoredDocument;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.JSON;

/**
 * Queries a retrieval-augmented LLM: the last user message is searched in the knowledge bank (at most
 * {@code maxDocuments} documents), and goes with the documents found to the version's LLM; the answer
 * carries them as a SOURCES artifact.
 */
class RetrievalAugmentedLLMClient extends LLMClient {
    private final AuthCtx authCtx;
    private final RetrievableKnowledge rk;
    private final int maxDocuments;
    private final LLMClient llm;

    RetrievalAugmentedLLMClient(AuthCtx authCtx, RetrievableKnowledge rk, int maxDocuments, LLMClient llm, EnrichedLLMStructuredRef enrichedRef) {
        // The wrapper reports the inner client's connection as its own.
        super("", null, null, llm.getConnection(), enrichedRef);
        this.authCtx = authCtx;
        this.rk = rk;
        this.maxDocuments = maxDocuments;
        this.llm = llm;
    }

    @Override
    public SimpleCompletionResponseOrError complete(SingleCompletionQuery query, CompletionSettings settings) throws InterruptedException {
        List<ScoredDocument> documents = search(query);
        SimpleCompletionResponseOrError r = llm.complete(withDocuments(query, documents), settings);
        // Sources are attached only to successful answers, and they replace any artifacts the
        // inner client returned.
        if (r.ok) r.artifacts = sources(documents);
        return r;
    }

    @Override
    public StreamedCompletionResponseFooter streamComplete(SingleCompletionQuery query, CompletionSettings settings,
                                                           Consumer<StreamedCompletionResponseChunk> onChunk) throws IOException, InterruptedException {
        List<ScoredDocument> documents = search(query);
        StreamedCompletionResponseFooter footer = llm.streamComplete(withDocuments(query, documents), settings, onChunk);
        // The sources travel as one extra chunk with no text. It is sent after the inner stream
        // has finished and before the footer is returned, so a streaming caller receives it as the
        // last chunk.
        StreamedCompletionResponseChunk chunk = new StreamedCompletionResponseChunk();
        chunk.artifacts = sources(documents);
        onChunk.accept(chunk);
        return footer;
    }

    @Override
    public ComputeResourceUsage getTotalCRU(ComputeResourceUsage.LLMUsageType usageType, EnrichedLLMStructuredRef ref) {
        return llm.getTotalCRU(usageType, ref);
    }

    @Override
    public void close() {
        super.close();
        llm.close();
    }

    /**
     * Scans from the end and skips null entries, so in messages user, assistant, user the second
     * user message is taken. A query with no user message fails with IllegalArgumentException
     * before any search.
     */
    private static ChatMessage lastUserMessage(SingleCompletionQuery query) {
        for (int i = query.messages.size() - 1; i >= 0; i--) {
            if (query.messages.get(i) != null && "user".equals(query.messages.get(i).role)) return query.messages.get(i);
        }
        throw new IllegalArgumentException("The query has no user message");
    }

    private List<ScoredDocument> search(SingleCompletionQuery query) throws InterruptedException {
        // Interruption and runtime failures pass through unchanged; only checked exceptions are
        // wrapped, with the bank's full id in the message.
        try {
            return SpringUtils.getBean(VectorStoreService.class).search_NT(authCtx, rk, lastUserMessage(query).getText(), maxDocuments);
        } catch (InterruptedException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Search of knowledge bank " + rk.getFullId() + " failed: " + e.getMessage(), e);
        }
    }

    private static SingleCompletionQuery withDocuments(SingleCompletionQuery query, List<ScoredDocument> documents) {
        // The prompt is rewritten on this copy, and the copy is what gets sent.
        SingleCompletionQuery q = JSON.deepCopy(query);
        ChatMessage last = lastUserMessage(q);
        StringBuilder sb = new StringBuilder("Answer with the help of these documents:");
        documents.forEach(d -> sb.append("\n\n").append(d.text));
        // With documents A and B and question Q, the user text becomes the header, a blank line,
        // A, a blank line, B, a blank line, then Question: Q. With no documents, only the header
        // comes before the question.
        last.setTextOnly(sb.append("\n\nQuestion: ").append(last.getText()).toString());
        return q;
    }

    /**
     * One artifact holds every document as a TEXT part, with its metadata as records, in search
     * order. An empty search still yields the artifact, with no parts.
     */
    private static List<Artifact> sources(List<ScoredDocument> documents) {
        Artifact a = new Artifact();
        a.type = "SOURCES";
        a.name = "Sources";
        for (ScoredDocument d : documents) {
            SourceItem s = new SourceItem();
            s.type = "TEXT";
            s.text = d.text;
            s.records = d.metadata;
            a.parts.add(s);
        }
        return List.of(a);
    }
}
