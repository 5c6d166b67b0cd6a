/*
 * Static helpers for inspecting how Lucene treats catalog documents. They run field values through
 * the per-field analyzer to list their tokens, log the score explanation of one document against a
 * query, and dump search highlights as JSON. Both token overloads feed the same stream-draining
 * routine. Explanation logging is gated by a configuration flag and finds the target document with
 * an exact `_type` plus `_id` query before asking the searcher to explain its score. Results of
 * the logging methods go only to the shared logger.
 */
package com.daltetra.dip.server.services.catalog;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.server.services.IndexableType;
import com.daltetra.dip.server.services.catalog.internal.IInternalDataCatalogService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.apache.lucene.analysis.TokenStream;
import com.daltetra.dss.shadelib.org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;
import com.daltetra.dss.shadelib.org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import com.daltetra.dss.shadelib.org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import com.daltetra.dss.shadelib.org.apache.lucene.document.Document;
import com.daltetra.dss.shadelib.org.apache.lucene.index.IndexableField;
import com.daltetra.dss.shadelib.org.apache.lucene.index.Term;
import com.daltetra.dss.shadelib.org.apache.lucene.search.BooleanClause;
import com.daltetra.dss.shadelib.org.apache.lucene.search.BooleanQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.Explanation;
import com.daltetra.dss.shadelib.org.apache.lucene.search.IndexSearcher;
import com.daltetra.dss.shadelib.org.apache.lucene.search.Query;
import com.daltetra.dss.shadelib.org.apache.lucene.search.TermQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.TopDocs;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class LuceneMigrationHelper {

    private static final DKULogger logger = DKULogger.getLogger("dku.catalog.LuceneMigrationHelper");

    /**
     * HTML escaping is off so characters such as < and > in highlight fragments appear literally
     * in the log rather than as unicode escapes.
     */
    private static final Gson gson = (new GsonBuilder()).disableHtmlEscaping().setLenient().create();
    /**
     * Analyzes a raw string as if it were stored in fieldToCompare, so the wrapper picks that
     * field's analyzer. IO errors propagate, unlike the Document overload.
     */
    public static List<String> getLuceneTokens(String fieldValue, String fieldToCompare,PerFieldAnalyzerWrapper perFieldAnalyzerWrapper) throws IOException {


        return getTokensFromStream(perFieldAnalyzerWrapper.tokenStream(fieldToCompare, fieldValue));
    }

    /**
     * Returns the tokens of every value the document holds under fieldToCompare, concatenated in
     * field order. For example, with a whitespace-splitting analyzer, values "a b" and "c" give
     * [a, b, c]. Any exception is logged and the tokens gathered so far are returned, so callers
     * get a partial or empty list instead of an error.
     */
    public static List<String> getLuceneTokens(Document readDoc, String fieldToCompare,
         PerFieldAnalyzerWrapper perFieldAnalyzerWrapper) {
        List<String> resp = new ArrayList<>();
        try {
            // Get all the fields of the document that are indexed with fieldToCompare.
            IndexableField[] indexedFields = readDoc.getFields(fieldToCompare);

            for(IndexableField indexableField : indexedFields) {
                // get the field value
                String fieldValue = indexableField.stringValue();

                TokenStream tokenStream = perFieldAnalyzerWrapper.tokenStream(fieldToCompare, fieldValue);

                resp.addAll(getTokensFromStream(tokenStream));
            }
        } catch(Exception e){
            logger.error("Exception while reading lucene tokens",e);
        }
        return resp;
    }

    private static List<String> getTokensFromStream(TokenStream ts) throws IOException {
        List<String> resp = new ArrayList<>();
        ts.addAttribute(OffsetAttribute.class);

        // The stream reuses this one attribute instance and overwrites it on each incrementToken,
        // so its text is copied with toString before advancing.
        CharTermAttribute term = ts.addAttribute(CharTermAttribute.class);

        // Try-with-resources closes the stream even when tokenizing throws. The analyzer needs the
        // previous stream closed before it can hand out another for reuse.
        try (ts) {
            ts.reset(); // Resets this stream to the beginning. (Required)
            while (ts.incrementToken()) {
                resp.add(term.toString());
            }
            ts.end();   // Perform end-of-stream operations, e.g. set the final offset.
        }
        return resp;
    }

    public static void logLuceneExplanation(IndexSearcher searcher, Query q, IInternalDataCatalogService.Options options) throws IOException {
        // Takes the document id and type to explain from the search options.
        logLuceneExplanation(searcher,q,options.getExplainDocId(),options.getExplainDocType());
    }




    /**
     * Does nothing unless `dku.catalog.logLuceneExplainPlan` is true and a docId is given. A
     * missing type only warns, and an unknown type is logged as an error. The explanation is
     * logged at debug level, so it also needs that level enabled.
     */
    public static void logLuceneExplanation(IndexSearcher searcher, Query q, String docId, String docType) throws IOException {
        if (!DKUApp.getParams().getBoolParam("dku.catalog.logLuceneExplainPlan", false)) {
            return;
        }

        if(docId==null){
            return;
        }
        if(docType==null){
            logger.warnV("Attempt to explain document [%s] but no document type was provided",docId);
            return;
        }

        try{
            // Called only to validate the type name; forName throws IllegalArgumentException for
            // unknown names and the result is discarded.
            IndexableType.forName(docType);
        } catch(IllegalArgumentException e){
            logger.error("unknown doc type : "+docType);
            return;
        }

        // Null when zero or several documents match, in which case only the warning from the
        // lookup is logged.
        Integer docInt = getDocInt(searcher,docId,docType);

        if(docInt!=null){
            Explanation explanation = searcher.explain(q, docInt);
            logger.debug("explanation lucene :");
            logger.debug(explanation.toString());
        }
    }

    private static Integer getDocInt(IndexSearcher searcher, String docId, String type) throws IOException {
        // Both clauses are MUST and TermQuery skips analysis, so only documents whose `_type` and
        // `_id` terms equal the given strings exactly match.
        Query q = new BooleanQuery.Builder()
                .add(new TermQuery(new Term("_type", type)), BooleanClause.Occur.MUST)
                .add(new TermQuery(new Term("_id", docId)), BooleanClause.Occur.MUST)
                .build();
        return getDocInt(searcher, q);
    }

    private static Integer getDocInt(IndexSearcher searcher, Query query) throws IOException {
        // Asking for at most two hits is enough to tell a unique match from an ambiguous one.
        TopDocs idTopDocs = searcher.search(query, 2);

        if (idTopDocs.totalHits.value > 1) {
            logger.warn("More than one doc found for explain query");
            return null;
        } else if (idTopDocs.totalHits.value == 0) {
            logger.warn("No matching docs found for explain query");
            return null;
        }

        // This doc is the searcher-level document number that explain expects.
        return idTopDocs.scoreDocs[0].doc;
    }

    public static void logLuceneHighlight(LuceneResponseWrapper luceneResponse) {
        // using a TreeMap instead of HashMap to get keys sorted alphabetically
        Map<String, List<String>> luceneHighlightFragments = new TreeMap<>();
        // Keys join index, type, id and field with dots, e.g. "catalog.dataset.x1.name". A later
        // hit producing the same key replaces the earlier fragments.
        luceneResponse.hits.forEach(hit -> hit.highlight.forEach((field, fragments) -> luceneHighlightFragments.put(String.join(".", hit._index, hit._type, hit._id, field), fragments)));
        logger.debugV("Lucene highlights%s%s", System.lineSeparator(), gson.toJson(luceneHighlightFragments));
    }

}
