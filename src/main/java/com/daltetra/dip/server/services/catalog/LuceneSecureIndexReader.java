/*
 * Wraps an IndexSearcher's reader together with a mappings analyzer and removes, from stored
 * documents and from field lists, the fields that the document's type marks restricted. A
 * document's type comes from its stored _type field and falls back to a type given by the caller.
 * A type missing from the mappings gets an empty mapping, so none of its fields are restricted.
 */
package com.daltetra.dip.server.services.catalog;

import com.daltetra.dip.server.services.IndexableType;
import com.daltetra.dss.shadelib.org.apache.lucene.document.Document;
import com.daltetra.dss.shadelib.org.apache.lucene.index.IndexReader;
import com.daltetra.dss.shadelib.org.apache.lucene.index.IndexableField;
import com.daltetra.dss.shadelib.org.apache.lucene.search.IndexSearcher;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Reads stored documents of an index without their restricted fields.
 */
public class LuceneSecureIndexReader {
    private final LuceneMappingsAnalyzer mappingsAnalyzer;
    private final IndexReader indexReader;

    /**
     * Instances come only from fromIndexSearcher.
     */
    private LuceneSecureIndexReader(LuceneMappingsAnalyzer mappingsAnalyzer, IndexReader indexReader) {
        this.mappingsAnalyzer = mappingsAnalyzer;
        this.indexReader = indexReader;
    }

    public static LuceneSecureIndexReader fromIndexSearcher(LuceneMappingsAnalyzer mappingsAnalyzer, IndexSearcher indexSearcher) {
        return new LuceneSecureIndexReader(mappingsAnalyzer, indexSearcher.getIndexReader());
    }

    public IndexReader getIndexReader() {
        return indexReader;
    }

    public LuceneMappingsAnalyzer getMappingsAnalyzer() {
        return mappingsAnalyzer;
    }

    public boolean isIndexEmpty() {
        return indexReader.numDocs() == 0;
    }

    /** The stored fields of a document, less those its type's mapping restricts. */
    public Document document(int docId, IndexableType type) throws IOException {
        Document stored = indexReader.storedFields().document(docId);
        Map<String, LuceneMappingsAnalyzer.Field> mapping = mappingsAnalyzer.getMappingForType(typeOf(stored, type));
        Document ret = new Document();
        for (IndexableField f : stored.getFields()) {
            // A field absent from the mapping is kept: only a mapped field flagged restricted is
            // dropped, and the kept ones go into a new Document.
            if (!isRestricted(mapping, f.name())) {
                ret.add(f);
            }
        }
        return ret;
    }

    /** The given fields the document's type does not restrict. */
    public List<String> filterPublicFields(Document document, Collection<String> fields) {
        // With no stored _type, the index name of IndexableType.ALL selects the mapping.
        Map<String, LuceneMappingsAnalyzer.Field> mapping = mappingsAnalyzer.getMappingForType(typeOf(document, IndexableType.ALL));
        return fields.stream().filter(f -> !isRestricted(mapping, f)).collect(Collectors.toList());
    }

    private static String typeOf(Document document, IndexableType type) {
        String docType = document.get("_type");
        return docType != null ? docType : type.index();
    }

    private static boolean isRestricted(Map<String, LuceneMappingsAnalyzer.Field> mapping, String field) {
        LuceneMappingsAnalyzer.Field f = mapping.get(field);
        return f != null && f.restricted;
    }
}
