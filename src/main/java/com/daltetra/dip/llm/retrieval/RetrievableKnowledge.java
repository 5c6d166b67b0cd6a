/*
 * Describes a knowledge bank: which embedding LLM turns it into vectors, which kind of vector
 * store holds it and, for remote stores, the connection and index names. The bank is tagged as
 * retrievable knowledge.
 */
package com.daltetra.dip.llm.retrieval;

import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObject;
import com.google.gson.JsonObject;

/**
 * A knowledge bank: documents embedded by an embedding LLM and kept in a vector store, stored as
 * {@code config/projects/<KEY>/retrievable-knowledge/<id>.json}. A local store keeps its vectors under
 * {@code knowledge_banks/<KEY>/<id>/} of the data directory.
 */
public class RetrievableKnowledge extends TaggableObject {
    public String projectKey;
    public String id;
    public String name;
    /**
     * Decoded as an LLM ref for every embedding. It is also compared with the id recorded in a
     * built local store, so a bank whose LLM changed must be built again.
     */
    public String embeddingLLMId;
    public VectorStoreType vectorStoreType;
    /** The connection of a remote store. */
    public String connection;
    /** The index of a store that has indices; may hold {@code ${projectKey}} and {@code ${knowledgeBankId}}. */
    public String indexName;
    public String pineconeIndexName;
    public CodeEnvSelection envSelection;
    public JsonObject params = new JsonObject();

    /** Where the vectors are kept: in this program's data directory, or in a remote store reached through a connection. */
    public enum VectorStoreType {
        FAISS(false, false),
        CHROMA(false, false),
        QDRANT_LOCAL(false, false),
        PINECONE(true, false),
        ELASTICSEARCH(true, true),
        AZURE_AI_SEARCH(true, true);

        /**
         * Stores with a connection are refused by VectorStoreService: only FAISS, CHROMA and
         * QDRANT_LOCAL are built and searched there.
         */
        public final boolean hasConnection;
        /**
         * Only ELASTICSEARCH and AZURE_AI_SEARCH are flagged as having an index.
         */
        public final boolean hasIndex;

        VectorStoreType(boolean hasConnection, boolean hasIndex) {
            this.hasConnection = hasConnection;
            this.hasIndex = hasIndex;
        }
    }

    public String getFullId() {
        // Key and id joined by a dot: project P and bank kb give P.kb, which is used in messages.
        return projectKey + "." + id;
    }

    @Override
    public ITaggingService.TaggableType getTaggableType() {
        return ITaggingService.TaggableType.RETRIEVABLE_KNOWLEDGE;
    }

    @Override
    public String getProjectKey() {
        return projectKey;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getDisplayName() {
        // Unlike a prompt studio, there is no fallback: a bank with no name has a null display
        // name.
        return name;
    }
}
