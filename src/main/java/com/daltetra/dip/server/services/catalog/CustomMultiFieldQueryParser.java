/*
 * Extends Lucene's classic multi-field query parser so that each field's query follows a per-field
 * mapping: restricted fields match nothing, fields with an analyzer go through normal analysis,
 * and other fields become exact term queries. When a clause names no field and several default
 * fields exist, the per-field queries are combined into a DisjunctionMaxQuery with a tie-breaker
 * of zero, so a document scores by its best field alone. Boosts from the boosts map are applied
 * per field, and for a single-field query only when allowSingleFieldBoost is set. On mapped
 * fields, fuzzy and prefix terms are lowercased; with analyzeWildcard a prefix is tokenized so
 * that earlier tokens must match exactly and the last matches as a prefix.
 */
package com.daltetra.dip.server.services.catalog;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.apache.lucene.analysis.Analyzer;
import com.daltetra.dss.shadelib.org.apache.lucene.analysis.TokenStream;
import com.daltetra.dss.shadelib.org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import com.daltetra.dss.shadelib.org.apache.lucene.index.Term;
import com.daltetra.dss.shadelib.org.apache.lucene.queryparser.classic.MultiFieldQueryParser;
import com.daltetra.dss.shadelib.org.apache.lucene.queryparser.classic.ParseException;
import com.daltetra.dss.shadelib.org.apache.lucene.search.BooleanClause;
import com.daltetra.dss.shadelib.org.apache.lucene.search.BooleanQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.BoostQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.DisjunctionMaxQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.MatchNoDocsQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.MultiPhraseQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.PhraseQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.PrefixQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.Query;
import com.daltetra.dss.shadelib.org.apache.lucene.search.TermQuery;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class CustomMultiFieldQueryParser extends MultiFieldQueryParser {

    /**
     * analyzeWildcard switches prefix queries to the token-splitting path and also gates boosts on
     * multi-field prefix queries; allowSingleFieldBoost decides whether a query aimed at one field
     * is boosted.
     */
    public record ParserOptions(boolean analyzeWildcard, boolean allowSingleFieldBoost) {
    }

    protected static final DKULogger logger = DKULogger.getLogger(CustomMultiFieldQueryParser.class.getCanonicalName());
    /**
     * With zero, the disjunction's score is the highest matching field's score and the other
     * matching fields add nothing.
     */
    private static final float TIE_BREAKER = 0.0f;
    private final Map<String, LuceneMappingsAnalyzer.Field> fieldsMapping;
    private final ParserOptions parserOptions;

    public CustomMultiFieldQueryParser(String[] fields, Analyzer analyzer, Map<String, Float> boosts, Map<String, LuceneMappingsAnalyzer.Field> fieldsMapping, ParserOptions parserOptions) {
        super(fields, analyzer, boosts);
        this.fieldsMapping = fieldsMapping;
        this.parserOptions = parserOptions;
        // Phrase queries keep the position gaps that the analyzer leaves, such as those from
        // removed stop words.
        setEnablePositionIncrements(true);
    }

    /**
     * An empty list gives null. A single query is returned as is, so no one-element disjunction is
     * built.
     */
    private Query getDisjunctionMaxQuery(List<Query> queries) {
        if (queries.isEmpty())
            return null;
        return queries.size() > 1
                ? new DisjunctionMaxQuery(queries, TIE_BREAKER)
                : queries.get(0);
    }

    /**
     * Slop variant used for phrases with a trailing ~N. Each field's query is built through the
     * quoted path, boosted, and then rebuilt with the requested slop.
     */
    protected Query getFieldQuery(String field, String queryText, int slop) throws ParseException {
        List<Query> queryList = new ArrayList<>();
        List<String> fieldList = getFields(field);
        for (String mField : fieldList) {
            Query q = getFieldQuerySingle(mField, queryText, slop);
            if (q != null) {
                // If the user passes a map of boosts and there are multiple fields, we
                // apply the relevant boost.
                // If there's only one field, we honor the boost only if
                // "allowSingleFieldBoost" is true
                if(fieldList.size() > 1 || parserOptions.allowSingleFieldBoost)
                    q = applyBoost(q, mField);
                // Runs after the boost, which is why applySlop has to unwrap a BoostQuery to reach
                // the phrase inside.
                q = applySlop(q, slop);
                queryList.add(q);
            }
        }
        return getDisjunctionMaxQuery(queryList);
    }

    private Query getFieldQuerySingle(String field, String queryText, int slop) throws ParseException {
        // The slop argument is not used here; slop is applied afterwards by applySlop.
        return getFieldQuerySingle(field, queryText, true);
    }

    /**
     * A null field means the clause named no field, so every default field is searched.
     */
    private List<String> getFields(String field) {
        return field == null ? List.of(fields) : List.of(field);
    }

    private Query applyBoost(Query q, String field) {
        if (boosts != null) {
            Float boost = boosts.get(field);
            // A boost of exactly 1 adds no wrapper. With boosts name=2.0 and tags=1.0, only the
            // name query becomes a BoostQuery(2.0).
            if (boost != null && boost != 1f) {
                q = new BoostQuery(q, boost);
            }
        }
        return q;
    }

    /**
     * Phrase queries are rebuilt because their slop is fixed at build time. A MultiPhraseQuery is
     * rebuilt only when its slop differs, a BoostQuery is unwrapped, fixed recursively and
     * rewrapped with the same boost, and any other query is returned unchanged.
     */
    private Query applySlop(Query q, int slop) {
        if (q instanceof PhraseQuery) {
            PhraseQuery.Builder builder = new PhraseQuery.Builder();
            builder.setSlop(slop);
            PhraseQuery pq = (PhraseQuery) q;
            Term[] terms = pq.getTerms();
            int[] positions = pq.getPositions();
            // The original positions are copied, so gaps between terms survive the rebuild.
            for (int i = 0; i < terms.length; ++i) {
                builder.add(terms[i], positions[i]);
            }
            q = builder.build();
        } else if (q instanceof MultiPhraseQuery) {
            MultiPhraseQuery mpq = (MultiPhraseQuery) q;

            if (slop != mpq.getSlop()) {
                q = new MultiPhraseQuery.Builder(mpq).setSlop(slop).build();
            }
        } else if (q instanceof BoostQuery) {
            Query subQuery = ((BoostQuery)q).getQuery();
            subQuery = applySlop(subQuery, slop);
            q = new BoostQuery(subQuery, ((BoostQuery)q).getBoost());
        }
        return q;
    }

    /**
     * An explicit field, or a parser with only one default field, takes the single-field path.
     * There the boost depends on allowSingleFieldBoost, while in the multi-field path every
     * field's query is boosted.
     */
    protected Query getFieldQuery(String field, String queryText, boolean quoted) throws ParseException {
        String singleField = null;
        if(field != null)
            singleField = field;
        else if(fields.length == 1)
            singleField = fields[0];
        if (singleField != null) {
            Query q = getFieldQuerySingle(singleField, queryText, quoted);
            if (q == null)
                return q;

            if(parserOptions.allowSingleFieldBoost)
                return applyBoost(q, singleField);
            return q;
        } else {
            List<Query> queries = new ArrayList<>();
            for (String s : fields) {
                Query q = getFieldQuerySingle(s, queryText, quoted);
                if (q != null) {
                    q = applyBoost(q, s);
                    // Wrapping in a SHOULD clause and reading back getQuery yields q itself, so
                    // the list holds the boosted queries.
                    queries.add(new BooleanClause(q, BooleanClause.Occur.SHOULD).getQuery());
                }
            }
            return getDisjunctionMaxQuery(queries);
        }
    }

    /**
     * The restricted check comes first, so a restricted field matches nothing even when it has an
     * analyzer. Fields without an analyzer, and unmapped fields, use the whole text as one exact
     * term, neither analyzed nor lowercased.
     */
    private Query getFieldQuerySingle(String field, String queryText, boolean quoted) throws ParseException {
        if (fieldsMapping.containsKey(field)) {
            if (fieldsMapping.get(field).restricted)
                return new MatchNoDocsQuery();

            if (fieldsMapping.get(field).analyzer != null)
                return super.getFieldQuery(field, queryText, quoted);
            else
                return new TermQuery(new Term(field, queryText));
        } else {
            return new TermQuery(new Term(field, queryText));
        }
    }

    /**
     * Single-field and multi-field paths mirror getFieldQuery, but every fuzzy request is narrowed
     * to a similarity of 1, so term~2 is treated like term~1.
     */
    protected Query getFuzzyQuery(String field, String termStr, float minSimilarity) throws ParseException {
        //Always use a minimum similarity of 1, whatever was requested
        minSimilarity = 1;
        String singleField = null;
        if(field != null)
            singleField = field;
        else if(fields.length == 1)
            singleField = fields[0];
        if(singleField != null) {
            Query q = getFuzzyQuerySingle(singleField, termStr, minSimilarity);
            if (q == null)
                return q;

            if (parserOptions.allowSingleFieldBoost)
                return applyBoost(q, singleField);
            else
                return q;
        }
        // With several default fields, an empty boosts map is rejected with IllegalStateException
        // instead of producing a query.
        if(boosts.isEmpty())
            throw new IllegalStateException("No boost passed in input");

        List<Query> queries = new ArrayList<>();
        for (String s : fields) {
            Query q = getFuzzyQuerySingle(s, termStr, minSimilarity);
            if (q != null)
                queries.add(applyBoost(q, s));
        }
        return getDisjunctionMaxQuery(queries);
    }

    /**
     * Unmapped fields keep the term's case, while mapped ones are lowercased, so Sales becomes
     * sales. Restricted fields match nothing.
     */
    private Query getFuzzyQuerySingle(String field, String termStr, float minSimilarity) {
        if (!fieldsMapping.containsKey(field))
            return newFuzzyQuery(new Term(field, termStr), minSimilarity, getFuzzyPrefixLength());

        if (fieldsMapping.get(field).restricted)
            return new MatchNoDocsQuery();

        //Enforce lowercase for the term
        return newFuzzyQuery(new Term(field, termStr.toLowerCase()), minSimilarity, getFuzzyPrefixLength());
    }

    /**
     * Chooses single-field or multi-field the same way as the other builders. In the multi-field
     * path, boosts are applied only when analyzeWildcard is set.
     */
    protected Query getPrefixQuery(String field, String termStr) throws ParseException {
        String singleField = null;

        if(field != null)
            singleField = field;
        else if(fields.length == 1)
            singleField = fields[0];

        if(singleField != null) {
            Query q = getPrefixQuerySingle(singleField, termStr);
            if(q == null)
                return q;
            if(parserOptions.allowSingleFieldBoost)
                return applyBoost(q, singleField);
            return q;
        }

        if(boosts.isEmpty())
            throw new IllegalStateException("No boost passed in input");

        List<Query> queries = new ArrayList<>();
        for(String s: fields){
            Query q = getPrefixQuerySingle(s, termStr);
            if (q != null) {
                if(parserOptions.analyzeWildcard)
                    q = applyBoost(q, s);
                queries.add(q);
            }
        }
        return getDisjunctionMaxQuery(queries);
    }

    /**
     * An unmapped field gets a raw prefix that keeps its case. A mapped field is lowercased and
     * then either handed to the parent parser or, with analyzeWildcard, split into tokens. If the
     * analyzer splits sales rep into sales and rep, the result is +field:sales +field:rep*.
     */
    private Query getPrefixQuerySingle(String field, String termStr) throws ParseException {
        if (!fieldsMapping.containsKey(field))
            return new PrefixQuery(new Term(field, termStr));

        if (fieldsMapping.get(field).restricted)
            return new MatchNoDocsQuery();

        //Enforce lowercase
        termStr = termStr.toLowerCase();
        if (!parserOptions.analyzeWildcard)
            return super.getPrefixQuery(field, termStr);

        List<String> termList = fieldsMapping.get(field).analyzer != null
                ? extractTokens(field, termStr)
                : Arrays.asList(termStr);
        // A single token needs no boolean wrapper.
        if (termList.size() == 1)
            return new PrefixQuery(new Term(field, termList.get(0)));

        BooleanQuery.Builder bqb = new BooleanQuery.Builder();
        for (int i = 0; i < termList.size(); i++) {
            // Only the last token is treated as a prefix, because it is the one the user may still
            // be typing; the earlier tokens must match exactly.
            if (i == termList.size() - 1)
                bqb.add(new PrefixQuery(new Term(field, termList.get(i))), BooleanClause.Occur.MUST);
            else
                bqb.add(new TermQuery(new Term(field, termList.get(i))), BooleanClause.Occur.MUST);

        }
        return bqb.build();
    }

    /**
     * Extract a list of tokens from a single string.
     */
    private List<String> extractTokens(String field, String termStr) {
        // Uses the parser's analyzer for this field. The fallbacks below guarantee at least one
        // element, so the caller never builds an empty BooleanQuery.
        List<String> termList = new ArrayList<>();
        try (TokenStream ts = getAnalyzer().tokenStream(field, termStr)) {
            CharTermAttribute charTermAttribute = ts.addAttribute(CharTermAttribute.class);
            // The TokenStream contract requires reset before incrementToken and end after the last
            // token; the try-with-resources block closes the stream.
            ts.reset();
            while (ts.incrementToken()) {
                String term = charTermAttribute.toString();
                termList.add(term);
            }
            ts.end();
        } catch (IOException e) {
            logger.error(String.format("The token stream extraction failed for field [%s]: [%s]", field, termStr), e);
            return List.of(termStr);
        }
        // If the analyzer drops every character of the input, the raw text is used as the only
        // token.
        if(termList.isEmpty()) {
            return List.of(termStr);
        }

        return termList;
    }

    protected Query getWildcardQuery(String field, String termStr) throws ParseException {
        // Only a bare * on the field *, or on a null field while the parser's own default field is
        // null, becomes match-all; every other wildcard goes to the parent parser.
        if ("*".equals(termStr)) {
            if ("*".equals(field) || Objects.equals(field, this.field)) {
                if (field == null || "*".equals(field)) {
                    return newMatchAllDocsQuery();
                }
            }
        }

        return super.getWildcardQuery(field, termStr);
    }

}
