/*
 * Runs catalog search over a Lucene index. At startup it subscribes to backend events. When a
 * LuceneInitIndexEvent arrives it starts the subclass's queue handler on a new thread, then puts
 * that event and every later one on the handler's queue. The search helpers expand a raw user
 * string into boosted exact, prefix and fuzzy terms, parse it into a Lucene query, and wrap it
 * with the subclass access filter and per-type boosts. They also build facet post-filters and
 * per-facet filter queries, then turn TopDocs and facet collectors into hits and aggregations of a
 * LuceneResponseWrapper. prepareSearch and getLuceneDocById first call checkIndexReady, which
 * fails until the catalog is enabled and the handler reports it is initialized.
 */
package com.daltetra.dip.server.services.catalog;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.DSSMetrics.TimeCtx;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.notifications.DSSEventListener;
import com.daltetra.dip.server.notifications.backend.BackendEvent;
import com.daltetra.dip.server.notifications.backend.LuceneInitIndexEvent;
import com.daltetra.dip.server.services.IndexableType;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.catalog.LuceneMappingsAnalyzer.Field;
import com.daltetra.dip.server.services.catalog.LuceneResponseWrapper.Aggregation;
import com.daltetra.dip.server.services.catalog.LuceneResponseWrapper.Hit;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;
import com.daltetra.dss.shadelib.org.apache.lucene.document.Document;
import com.daltetra.dss.shadelib.org.apache.lucene.facet.FacetResult;
import com.daltetra.dss.shadelib.org.apache.lucene.facet.Facets;
import com.daltetra.dss.shadelib.org.apache.lucene.facet.FacetsCollector;
import com.daltetra.dss.shadelib.org.apache.lucene.facet.FacetsConfig;
import com.daltetra.dss.shadelib.org.apache.lucene.facet.LabelAndValue;
import com.daltetra.dss.shadelib.org.apache.lucene.facet.sortedset.DefaultSortedSetDocValuesReaderState;
import com.daltetra.dss.shadelib.org.apache.lucene.facet.sortedset.SortedSetDocValuesFacetCounts;
import com.daltetra.dss.shadelib.org.apache.lucene.facet.sortedset.SortedSetDocValuesReaderState;
import com.daltetra.dss.shadelib.org.apache.lucene.index.IndexableField;
import com.daltetra.dss.shadelib.org.apache.lucene.index.Term;
import com.daltetra.dss.shadelib.org.apache.lucene.queryparser.classic.ParseException;
import com.daltetra.dss.shadelib.org.apache.lucene.queryparser.classic.QueryParser;
import com.daltetra.dss.shadelib.org.apache.lucene.search.BooleanClause;
import com.daltetra.dss.shadelib.org.apache.lucene.search.BooleanQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.BooleanQuery.Builder;
import com.daltetra.dss.shadelib.org.apache.lucene.search.BoostQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.ConstantScoreQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.IndexSearcher;
import com.daltetra.dss.shadelib.org.apache.lucene.search.MatchAllDocsQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.Query;
import com.daltetra.dss.shadelib.org.apache.lucene.search.ScoreDoc;
import com.daltetra.dss.shadelib.org.apache.lucene.search.TermQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.TopDocs;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Parent class for search services.
 * Sub-classes provide the queue handler, their specific event subscriptions and the access filter.
 */
public abstract class AbstractSearchService implements DSSEventListener<BackendEvent> {

    /**
     * Read once, when the class is loaded, from the "dku.catalog.initialDelay" parameter, with
     * 5000 as the default.
     */
    public static final int INITIAL_DELAY = DKUApp.getParams().getIntParam("dku.catalog.initialDelay", 5000);

    /**
     * Passed to getTopChildren, so each facet aggregation holds at most 1000 labels.
     */
    public static final int MAX_NUMBER_OF_FACETS = 1000;
    /**
     * Prepended to a field name to form its facet dimension and doc-values field name, so
     * "tag.raw" is counted under "facet_tag.raw".
     */
    public static final String FACET_PREFIX = "facet_";
    /**
     * Matches a run of one or more underscores, so splitting "my__table_name" gives "my", "table"
     * and "name" with no empty piece in between.
     */
    public static final Pattern UNDERSCORE_SEPARATOR = Pattern.compile("_+");
    /**
     * Zero-width match between a lowercase letter and the following uppercase letter, so splitting
     * "myTable" gives "my" and "Table" with no character lost; "ABC" or "abc" has no match.
     */
    public static final Pattern CAMELCASE_SEPARATOR = Pattern.compile("((?<=\\p{Ll}))((?=\\p{Lu}))");
    // used in expandSimpleWord, note the use of a negative lookahead to filter out
    // empty words as well as unwanted multiterm keywords
    public static final Pattern SIMPLE_WORD = Pattern.compile("(\\s|^)(?!AND\\b|OR\\b)([^\\s]+)");

    /**
     * Facet fields available for each indexable type.
     * **/
    public static final Map<IndexableType, List<String>> FACETS_FOR_TYPE = new ImmutableMap.Builder<IndexableType,List<String>>()
    .put(IndexableType.ALL, Arrays.asList("_type", "projectKey.raw", "tag.raw", "type_raw", "user", "connection.raw", "catalog.raw", "schema.raw", "partitioned"))
    .put(IndexableType.DATASET, Arrays.asList("_type","projectKey.raw", "tag.raw", "type_raw", "partitioned", "dataSteward", "isInDataCollection", "isShared"))
    .put(IndexableType.FEATURE_GROUP, Arrays.asList("_type","projectKey.raw", "tag.raw", "user", "partitioned", "isQuicklyShareable"))
    .put(IndexableType.FEATURE, Arrays.asList("_type","projectKey.raw", "tag.raw", "user", "meaning", "isQuicklyShareable"))
    .put(IndexableType.PROJECT, Arrays.asList("_type","tag.raw", "projectKey.raw", "typeBadges"))
    .put(IndexableType.NOTEBOOK, Arrays.asList("_type","tag.raw", "projectKey.raw", "type_raw", "language", "dataset"))
    .put(IndexableType.RECIPE, Arrays.asList("_type","tag.raw", "projectKey.raw", "type_raw"))
    .put(IndexableType.ANALYSIS, Arrays.asList("_type","tag.raw", "projectKey.raw"))
    .put(IndexableType.INSIGHT, Arrays.asList("_type","projectKey.raw", "type_raw", "owner"))
    .put(IndexableType.WEB_APP, Lists.newArrayList("_type","projectKey.raw"))
    .put(IndexableType.CODE_STUDIO, Lists.newArrayList("_type","projectKey.raw"))
    .put(IndexableType.REPORT, Lists.newArrayList("_type","projectKey.raw"))
    .put(IndexableType.DASHBOARD, Lists.newArrayList("_type","projectKey.raw", "owner"))
    .put(IndexableType.SAVED_MODEL, Arrays.asList("_type","tag.raw", "projectKey.raw", "type_raw"))
    .put(IndexableType.MODEL_EVALUATION_STORE, Arrays.asList("_type","tag.raw", "projectKey.raw", "type_raw"))
    .put(IndexableType.GENAI_EVALUATION_STORE, Arrays.asList("_type","tag.raw", "projectKey.raw", "type_raw"))
    .put(IndexableType.MODEL_COMPARISON, Arrays.asList("_type","tag.raw", "projectKey.raw", "type_raw"))
    .put(IndexableType.GENAI_COMPARISON, Arrays.asList("_type","tag.raw", "projectKey.raw", "type_raw"))
    .put(IndexableType.MANAGED_FOLDER, Arrays.asList("_type","tag.raw", "projectKey.raw", "partitioned"))
    .put(IndexableType.SCENARIO, Arrays.asList("_type","tag.raw", "projectKey.raw"))
    .put(IndexableType.ARTICLE, Arrays.asList("_type","tag.raw", "projectKey.raw"))
    .put(IndexableType.STATISTICS_WORKSHEET, Arrays.asList("_type","projectKey.raw"))
    .put(IndexableType.DISCUSSION, Arrays.asList("_type","projectKey.raw", "objectType", "workspaceKey", "closed"))
    .put(IndexableType.COLUMN, Arrays.asList("_type","projectKey.raw", "tag.raw", "dataset", "dataset.raw", "storedAs"))
    .put(IndexableType.TABLE, Arrays.asList("_type","connection.raw", "connectionType", "catalog.raw", "schema.raw", "partitioned", "tag.raw"))
    .put(IndexableType.MEANING, Lists.newArrayList("udm_type"))
    .put(IndexableType.FLOW_ZONE, Arrays.asList("_type","projectKey.raw"))
    .put(IndexableType.LABELING_TASK, Arrays.asList("_type","tag.raw", "projectKey.raw", "type_raw"))
    .put(IndexableType.DATA_COLLECTION, Arrays.asList("_type","tag.raw"))
    .put(IndexableType.KNOWLEDGE_BANK, Arrays.asList("_type","tag.raw", "projectKey.raw"))
    .put(IndexableType.PROMPT_STUDIO, Arrays.asList("_type","tag.raw", "projectKey.raw"))
    .put(IndexableType.AGENT_REVIEW, Arrays.asList("_type","tag.raw", "projectKey.raw"))
    .put(IndexableType.CHART, Arrays.asList("_type","projectKey.raw", "objectType", "user", "type_raw", "dataset"))
    .put(IndexableType.GEN_AI_MODEL, Arrays.asList("_type","tag.raw", "projectKey.raw", "type_raw"))
    .put(IndexableType.AGENT, Arrays.asList("_type","tag.raw", "projectKey.raw", "type_raw"))
    .put(IndexableType.AGENT_TOOL, Arrays.asList("_type","tag.raw", "projectKey.raw", "type_raw"))
    .put(IndexableType.LAMBDA_SERVICE, Arrays.asList("_type","tag.raw", "projectKey.raw", "typeBadges"))
    .build();

    /**
     * Injected before start runs; start registers this listener on it.
     */
    @Autowired
    protected PubSubService pubSub;

    /**
     * Stays null until on receives a LuceneInitIndexEvent; while it is null, on drops every
     * incoming event.
     */
    protected AbstractIndexingQueueHandler indexingQueueHandler;

    /**
     * Reads the flag from whatever getQueueHandler returns rather than from the
     * indexingQueueHandler field, so the check does not depend on the init event having arrived.
     */
    public boolean isInitialized() {
        return getQueueHandler().initialized;
    }

    /**
     * Runs once after injection; the two shared subscriptions are made before the subclass adds
     * its own.
     */
    @PostConstruct
    public void start() throws Exception {
        pubSub.subscribe("lucene-init-index", this);
        pubSub.subscribe("external-table-updated", this);
        subscribeEvents(); // call sub-class specific events subscribers
    }

    /**
     * Each init event calls getQueueHandler, starts a new thread on the result, and is then queued
     * itself; any event received before the first init event is only logged.
     */
    @Override
    public void on(BackendEvent e) {
        try {
            if (e instanceof LuceneInitIndexEvent) {
                logger.info("LuceneInitIndexEvent received, starting queue handler thread");
                indexingQueueHandler = getQueueHandler();
                new Thread(indexingQueueHandler).start();
            }
            if (indexingQueueHandler == null) {
                logger.info("LuceneInitIndexEvent not received yet, dropping event " + e.getName());
                return;
            }
            // BlockingQueue.put waits while a bounded queue is full. An interrupt or any other
            // exception lands in the catch below and is logged only at debug level, so that event
            // is lost.
            indexingQueueHandler.queue.put(e);
        } catch (Exception ex) {
            logger.debug("Failed to add " + e.getName() + " event to indexer queue", ex);
        }
    }

    /**
     * Stores aggregations requested in result, and add a post filter.
     * May be used when performing a query with no precise type fixed.
     * @param facets map of name -> filter values on the name field.
     * @param type type that the request wants to filter on (can be ALL)
     * @param facetsConfig The facet configuration
     */
    protected void addAggregationsAndFilters(Map<String, List<String>> facets, IndexableType type, FacetsConfig facetsConfig, Set<String> booleanFields, LuceneQueryWrapper luceneQueryWrapper) {
        // Checked only when assertions are enabled; the type must be a key of FACETS_FOR_TYPE
        // because its field list is read below.
        assert FACETS_FOR_TYPE.containsKey(type);

        // Maps a facet name to an OR of its requested values; a name gets an entry only if it is
        // allowed for the requested types and has at least one value.
        Map<String,BooleanQuery> facetFilterMap = new HashMap<>();
        // Union of the facet fields allowed for all requested types; both the filters and the
        // facet counts are limited to this set.
        Set<String> fields = new HashSet<>();
        List<String> typeFacet = facets != null ? facets.get("_type") : null;
        // With no "_type" values, the given type alone is requested; otherwise every listed type
        // name is requested and the field lists of all of them are merged.
        if (typeFacet == null || typeFacet.isEmpty()) {
            luceneQueryWrapper.addRequestedType(type);
            fields.addAll(FACETS_FOR_TYPE.get(type));
        } else {
            for (String currentType : typeFacet) {
                fields.addAll(FACETS_FOR_TYPE.get(IndexableType.forName(currentType)));
                luceneQueryWrapper.addRequestedType(IndexableType.forName(currentType));
            }
        }
        // Add a post filter for the facet given in the request
        if (facets != null) {
            for (Entry<String, List<String>> e : facets.entrySet()) {
                String facetName = e.getKey();
                // safeguard if value is wrong for type
                if (!fields.contains(facetName)) {
                    continue;
                }

                // remove the special filter on "_type" if we are already requesting a restrained set of types
                if (facetName.equals("_type") && (type == IndexableType.ALL || type == IndexableType.FEATURE_GROUP || type == IndexableType.FEATURE)) {
                    continue;
                }
                BooleanQuery.Builder boolQueryBuilder = new BooleanQuery.Builder();
                List<String> facetFilterValueList = e.getValue();
                // An empty value list adds no filter, so the facet behaves as if it were absent.
                if(!facetFilterValueList.isEmpty()) {
                    for (String filterValue : facetFilterValueList) {
                        // Boolean field values pass through getBoolValue, so "1" becomes the term
                        // "true"; an unrecognised value throws IllegalArgumentException and aborts
                        // the whole call.
                        if (booleanFields.contains(facetName)) {
                            String boolFilterValue = getBoolValue(filterValue);
                            // Only SHOULD clauses, so a document passes if any one value matches;
                            // for example tag.raw in [a, b] means tag a or tag b.
                            boolQueryBuilder.add(new TermQuery(new Term(facetName, boolFilterValue)), BooleanClause.Occur.SHOULD);
                        } else {
                            boolQueryBuilder.add(new TermQuery(new Term(facetName, filterValue)), BooleanClause.Occur.SHOULD);
                        }
                    }

                    BooleanQuery boolQuery = boolQueryBuilder.build();
                    facetFilterMap.put(facetName, boolQuery);
                }
            }
        }

        // Each facet's OR group is added as a FILTER clause, so different facets combine with AND
        // and do not change scores; with no filters no post-filter is set.
        if(! facetFilterMap.isEmpty()) {
            BooleanQuery.Builder postFilterQueryBuilder =  new BooleanQuery.Builder();
            for (Entry<String, BooleanQuery> entry : facetFilterMap.entrySet()) {
                postFilterQueryBuilder.add(entry.getValue(), BooleanClause.Occur.FILTER);
            }
            luceneQueryWrapper.setPostFilterQuery(postFilterQueryBuilder.build());
        }

        // Registers one facet for each allowed field that has a "facet_" dimension in
        // facetsConfig; other fields are only logged.
        for (String field : fields) {
            String realFieldName = FACET_PREFIX + field;
            if (!facetsConfig.getDimConfigs().containsKey(realFieldName)) {
                logger.warn("skipping unfaceted field " + field);
                continue;
            }

            // The facet of a field is filtered by the filters on all the other fields, but not by the filter on its own field.
            BooleanQuery.Builder otherFacetsFilterQueryBuilder = new BooleanQuery.Builder();
            // Example: with filters on tag.raw and projectKey.raw, the tag.raw facet gets only the
            // projectKey.raw filter, so its counts show which other tags would still match. A
            // field with no other filters is added without a filter query.
            boolean hasFilter = false;
            for (Entry<String, BooleanQuery> entry : facetFilterMap.entrySet()) {
                // Compared against the unprefixed field name, which is how facetFilterMap is
                // keyed.
                if (!entry.getKey().equals(field)) {
                    hasFilter = true;
                    otherFacetsFilterQueryBuilder.add(entry.getValue(), BooleanClause.Occur.FILTER);
                }
            }
            if(hasFilter) {
                luceneQueryWrapper.addFacet(field, otherFacetsFilterQueryBuilder.build());
            } else {
                luceneQueryWrapper.addFacet(field);
            }
        }
    }

    /**
     * We need to convert values given in filters to 'true' or 'false' for term filters to be correctly computed (e.g. '0' does not match any document)
     */
    private static String getBoolValue(String rawValue) {
        String boolFilterValue;
        // "0" and "1" must match exactly, while "true" and "false" ignore case; null falls through
        // to the exception because both equals calls return false for it.
        if ("0".equals(rawValue) || "false".equalsIgnoreCase(rawValue)) {
            boolFilterValue = "false";
        } else if ("1".equals(rawValue) || "true".equalsIgnoreCase(rawValue)) {
            boolFilterValue = "true";
        } else {
            throw new IllegalArgumentException("incorrect value received for a boolean field filter");
        }
        return boolFilterValue;
    }

    /**
     * Must return the handler whose initialized flag is read by isInitialized and checkIndexReady;
     * on starts it as a thread and feeds it events.
     */
    public abstract AbstractIndexingQueueHandler getQueueHandler();
    /**
     * Called at the end of start, after the two shared subscriptions.
     */
    public abstract void subscribeEvents(); // sub-class specific events subscribers

    /**
     * True when QueryParser.escape would add nothing beyond the escapes already present, so the
     * word has no unescaped query syntax; null or empty counts as escaped.
     */
    public static boolean isEscapedQueryString(String queryString) {
        if (StringUtils.isEmpty(queryString)) {
            return true;
        }
        // replace all occurrences of sequence \\ by \ (even if they follow a \\)
        String unEscapedQueryString = queryString.replaceAll("(\\\\?)\\\\", "$1");
        // Example: for "a\+b" the replace drops the single backslash, giving "a+b", whose escape
        // is "a\+b" again, so the result is true. For "a+b", "*" or a quoted string, escape adds
        // backslashes, so the result is false.
        return QueryParser.escape(unEscapedQueryString).equals(queryString);
    }

    // split string into a list of words, while preserving quotation marks
    public static List<String> splitByWord(String input) {
        // Empty input returns an empty list.
        List<String> output = new ArrayList<>();
        // While true, whitespace does not end the word, so `"big table" x` yields `"big table"`
        // and `x`.
        boolean inQuotes = false;
        // Set by a backslash and cleared by the next character, so \" does not toggle quoting and
        // \\ counts as a plain backslash.
        boolean escaped = false;
        // Index where the current word began, or -1 between words.
        int startOfWord = -1;
        for (int current = 0; current < input.length(); current++) {
            char chr = input.charAt(current);
            if (Character.isWhitespace(chr)) {
                // A backslash alone does not start a word, so a lone backslash followed by
                // whitespace outside any word is dropped.
                if (startOfWord >= 0 && !inQuotes) {
                    output.add(input.substring(startOfWord, current));
                    startOfWord = -1;
                }
                escaped = false;
            } else if (chr == '"') {
                if (startOfWord == -1) {
                    // Steps back one position so that an escaping backslash stays part of the
                    // word; \"x keeps its backslash.
                    startOfWord = current - (escaped ? 1 : 0);
                }
                // Only an unescaped quote toggles quoting; an unmatched quote leaves the rest of
                // the input as a single word.
                if (!escaped) {
                    inQuotes = !inQuotes;
                }
                escaped = false;
            } else if (chr == '\\' && !escaped) {
                escaped = true;
            } else {
                // when reaching here, current is a normal character
                // either we add a new word, or continue typing the last one
                if (startOfWord == -1) {
                    startOfWord = current - (escaped ? 1 : 0);
                }
                escaped = false;
            }
        }
        // Adds the last word, which has no trailing whitespace to end it; an unclosed quoted
        // section ends up here too.
        if (startOfWord != -1) {
            output.add(input.substring(startOfWord));
        }
        return output;
    }

    /**
     * Expands each unescaped word of the search string into a boosted exact, fuzzy and prefix query.
     * Words are also split on underscores and camel case.
     * A blank query string is expanded to "*".
     *
     * @param queryString original search query string, normalized to Unicode NFC
     * @return expanded query string
     */
    public static String expandQueryString(String queryString) {
        // Checked before normalisation, so null, empty and whitespace-only input never reach
        // Normalizer.
        if (StringUtils.isBlank(queryString)) {
            return "*";
        }

        // NFC composes characters, so a base letter followed by a combining accent becomes one
        // code point before the input is split into words.
        queryString = Normalizer.normalize(queryString, Normalizer.Form.NFC);

        // Each word becomes one or more pieces; they are joined with single spaces, so the
        // parser's AND default makes every piece required.
        Stream<String> expandedQueryStream = splitByWord(queryString)
                .stream().flatMap(word -> {
                    // words that are not escaped (e.g. quoted strings) are kept as they are
                    if (!isEscapedQueryString(word)) {
                        // Words with query syntax, such as "*" or a quoted phrase, go to the
                        // parser unchanged.
                        return Stream.of(word);
                    }
                    // we need to analyze all words further
                    return Arrays.stream(word.split(UNDERSCORE_SEPARATOR.pattern()))
                            .map(AbstractSearchService::expandWordUsingCamelCase);
                });

        // Empty pieces, such as the one a leading underscore produces, expand to an empty string
        // and only add an extra space.
        return expandedQueryStream.collect(Collectors.joining(" "));
    }

    /**
     * If the word contains camel case, it is searched both as a whole and split on camel case.
     * Otherwise it is expanded as a simple word.
     */
    private static String expandWordUsingCamelCase(String wordString) {
        // Example: "myTable" becomes ((myTable^3 OR myTable~1^2 OR (myTable*)) OR ((my^3 OR (my*))
        // (Table^3 OR Table~1^2 OR (Table*)))). The whole word or every camel-case part must
        // match.
        if (CAMELCASE_SEPARATOR.matcher(wordString).find()) {
            // search using the camel case
            Stream<String> splitByCamelWord = Arrays.stream(CAMELCASE_SEPARATOR.split(wordString))
                    .map(AbstractSearchService::expandSimpleWord);
            return "(" + expandSimpleWord(wordString) + " OR (" + splitByCamelWord.collect(Collectors.joining(" ")) + "))";
        }
        return expandSimpleWord(wordString);
    }

    /**
     * Search will also be fuzzy when the search string length > 4, in any case
     * a wildcard is added to the query string to do a prefix search
     */
    protected static String expandSimpleWord(String wordString) {
        // $1 keeps the leading whitespace or string start and $2 is the word: an exact match
        // boosted 3 OR a prefix wildcard, so "tab" becomes (tab^3 OR (tab*)). A piece that is
        // exactly AND or OR is not matched and stays an operator.
        String matcher = "$1($2^3 OR ($2*))";
        // Uses the length of the whole string, so a 4-character word gets no fuzzy term, while
        // "table" also gets table~1^2, which allows one edit and carries boost 2.
        if (wordString.length() > 4) {
            matcher = "$1($2^3 OR $2~1^2 OR ($2*))";
        }
        return SIMPLE_WORD.matcher(wordString).replaceAll(matcher);
    }

    /**
     * Checks if the index is built, and throw an exception about it if needed.
     */
    protected void checkIndexReady() throws LuceneIndexException {
        // Checked before readiness, so callers can tell a disabled catalog apart from an index
        // still being built.
        if (!LuceneConfiguration.IS_CATALOG_ENABLED) {
            throw new IndexingDisabledException();
        }

        // Until the handler reports initialized, searches fail with IndexNotBuiltException.
        if (getQueueHandler() == null || !getQueueHandler().isInitialized()) {
            throw new IndexNotBuiltException();
        }
    }

    public void prepareSearch(Map<String, List<String>> facets, FacetsConfig facetsConfig, IndexableType docType, Set<String> booleanFields, LuceneQueryWrapper luceneQueryWrapper) throws LuceneIndexException {
        // Fails before any filter or facet is added to the query wrapper.
        checkIndexReady();
        IndexableType currentType;
        // Only the first "_type" value picks the type passed on, and that type decides whether the
        // "_type" filter is skipped. All listed types still widen the allowed fields.
        if (facets != null && facets.get("_type") != null && !facets.get("_type").isEmpty()) {
            currentType = IndexableType.forName(facets.get("_type").get(0));
        } else {
            currentType = docType;
        }

        addAggregationsAndFilters(facets, currentType, facetsConfig, booleanFields, luceneQueryWrapper);
    }

    /**
     * Escape the reserved Lucene words OR, AND and NOT by lowercasing them, for them to be searchable with a StringQuery.
     */
    public static String escapeReservedLuceneWords(String wordString) {
        // Splits on single whitespace characters, so runs of spaces survive as empty pieces and
        // are rejoined unchanged, while tabs and newlines become spaces. Only exact uppercase
        // matches are lowered, so "Or" and "ORDER" stay as they are.
        return Arrays.stream(wordString.split("\\s"))
                .map(w -> {
                    if (Arrays.asList("OR", "AND", "NOT").contains(w)){
                        w = w.toLowerCase();
                    }
                    return w;
                })
                .collect(Collectors.joining(" "));
    }

    /**
     * Check that the document has the type we are expecting.
     * @return true if the _type field in the document has the same name as the expected type.
     */
    public static boolean isDocumentOfType(Document partialDocument, IndexableType documentType)
    {
        IndexableField documentTypeField = partialDocument.getField("_type");
        // A document without a "_type" field gives false rather than an exception.
        return documentTypeField != null && documentType.index().equals(documentTypeField.stringValue());
    }

    public static Query buildQueryFieldIs(String fieldName, String fieldValue) {
        // Exact term match with no analysis; the value must equal the indexed term.
        return new TermQuery(new Term(fieldName, fieldValue));
    }

    public static Query buildQueryTypeIs(IndexableType documentType) {
        // Matches documents whose "_type" term equals the type's index name.
        return buildQueryFieldIs("_type", documentType.index());
    }

    public Query buildStringQueryForType(IndexableType docType, LuceneIndexManager indexManager, Map<String, Float> fieldsWithBoosts, String rawQuery) throws ParseException {
        // Lowercases the reserved words first, so a user's "AND" is searched as a word. The string
        // is then expanded and parsed with this type's per-field analyzers and field mapping.
        return buildStringQuery(
                escapeReservedLuceneWords(rawQuery),
                fieldsWithBoosts,
                indexManager.getMappingsAnalyzer().getPerFieldAnalyzerWrapper(docType.index()),
                indexManager.getMappingsAnalyzer().getMappingForType(docType.index())
        );
    }

    /**
     * @param queryString original search query string
     * @param boosts set of fields to include in the search together with their boost factors
     * @return query according to good practices, for example fuzziness for long search strings, prefix for short search strings
     */
    public Query buildStringQuery(String queryString, Map<String, Float> boosts, PerFieldAnalyzerWrapper perFieldAnalyzerWrapper, Map<String,Field> fieldsMapping) throws ParseException {
    	// Defaults: phrase queries are generated automatically and wildcard terms are analysed.
    	return buildStringQuery(queryString, boosts, perFieldAnalyzerWrapper, true, fieldsMapping, true);
    }

    public Query buildStringQuery(String queryString, Map<String, Float> boosts, PerFieldAnalyzerWrapper perFieldAnalyzerWrapper, Boolean setAutoGeneratePhraseQueries, Map<String,Field> fieldsMapping, boolean analyzeWildcard) throws ParseException {
        // Always expands the string and keeps single-field boosts disabled.
        return buildStringQueryFromInputString(queryString, boosts, perFieldAnalyzerWrapper, setAutoGeneratePhraseQueries, true, fieldsMapping, analyzeWildcard, false);
    }

    public Query buildStringQueryForHighlight(String queryString, Map<String, Float> boosts, PerFieldAnalyzerWrapper perFieldAnalyzerWrapper, Map<String,Field> fieldsMapping, boolean analyzeWildcard) throws ParseException {
        // Skips expandQueryString, so the string is parsed exactly as given.
        return buildStringQueryFromInputString(queryString, boosts, perFieldAnalyzerWrapper, true, false, fieldsMapping, analyzeWildcard, false);
    }

    public Query buildStringQueryFromInputString(String queryString, Map<String, Float> boosts, PerFieldAnalyzerWrapper perFieldAnalyzerWrapper, Boolean setAutoGeneratePhraseQueries, boolean mustExpand, Map<String,Field> fieldsMapping, boolean analyzeWildcard, boolean allowSingleFieldBoost) throws ParseException {
        // With expansion, blank input already becomes "*"; without it, blank input returns
        // MatchAllDocsQuery below.
        String analyzedQueryString = mustExpand ? expandQueryString(queryString) : queryString;
        if (StringUtils.isBlank(analyzedQueryString))
        {
            return new MatchAllDocsQuery();
        }
        // The keys of boosts are the fields searched by default, and the same map carries their
        // boost factors.
        final CustomMultiFieldQueryParser queryParser = new CustomMultiFieldQueryParser(boosts.keySet().toArray(new String[] {}), perFieldAnalyzerWrapper, boosts, fieldsMapping, new CustomMultiFieldQueryParser.ParserOptions(analyzeWildcard, allowSingleFieldBoost));
        // Each whitespace-separated token is parsed on its own across the default fields, and the
        // AND default below makes every token required.
        queryParser.setSplitOnWhitespace(true);
        queryParser.setAutoGeneratePhraseQueries(setAutoGeneratePhraseQueries);
        queryParser.setDefaultOperator(QueryParser.Operator.AND);

        return queryParser.parse(analyzedQueryString);
    }

    public Builder buildBoolQueryBuilder(Query query, AuthCtx user) throws IOException, DKUSecurityException {
        // The user query is the only MUST clause, so it decides which documents match; the SHOULD
        // boosts below only change scores.
        Builder booleanQueryBuilder = new BooleanQuery.Builder()
                .add(query, BooleanClause.Occur.MUST);
        // Admins bypass accessFilter; for everyone else it is a FILTER clause, which restricts
        // matches without changing scores.
        if (!user.isAdmin()) {
            booleanQueryBuilder
                    .add(accessFilter(user), BooleanClause.Occur.FILTER);
        }

        // add boost for types
        for (IndexableType type: IndexableType.values()) {
            Query innerBoostQuery = new ConstantScoreQuery(new TermQuery(new Term("_type", type.index())));
            booleanQueryBuilder.add(new BoostQuery(innerBoostQuery, type.boost()), BooleanClause.Occur.SHOULD);
        }
        return booleanQueryBuilder;
    }

    /**
     * Subclasses supply the query that limits which documents a non-admin user matches.
     */
    protected abstract Query accessFilter(AuthCtx user) throws IOException, DKUSecurityException;

    // debug only
    public BlockingQueue<BackendEvent> debugOnlyGetIndexerQueue() {
        // Usable only after the init event has set indexingQueueHandler.
        return indexingQueueHandler.queue;
    }

    /**
     * Static and protected, so subclasses log through the same logger.
     */
    protected static final DKULogger logger = DKULogger.getLogger(AbstractSearchService.class.getCanonicalName());

    protected void addHitsInResponse(LuceneSecureIndexReader secureIndexReader, IndexableType docType, TopDocs topDocs,
                                     LuceneResponseWrapper result, LuceneIndexManager indexManager) throws IOException {
        // Passing null for fieldsToHighlight makes the highlighting branch below skip.
        addHitsInResponse(secureIndexReader, docType, topDocs, result, indexManager, null, null, null, null);
    }

    protected void addHitsInResponse(LuceneSecureIndexReader secureIndexReader, IndexableType docType, TopDocs topDocs,
                                     LuceneResponseWrapper result, LuceneIndexManager indexManager, Set<String> fieldsToHighlight,
                                     Map<String, Boolean> isTermVectorEnabledByField, Query query, PerFieldAnalyzerWrapper analyzer) throws IOException {
        // The total comes from TopDocs, so it can exceed the number of hits added, which is one
        // per scoreDoc.
        result.totalHits = new TotalHitsCount(topDocs.totalHits);
        LuceneMappingsAnalyzer lma = indexManager.getMappingsAnalyzer();
        for (ScoreDoc scoreDoc : topDocs.scoreDocs) {
            // Each document is loaded through the secure reader together with the expected type.
            Document document = secureIndexReader.document(scoreDoc.doc, docType);
            LuceneResponseWrapper.Hit hit = new Hit(indexManager.getIndexName());

            // Read from the stored document's own "_type", which every hit must carry.
            Set<String> multiValuedFields = lma.getMultivaluedFieldSetForType(document.getField("_type").stringValue());

            // Highlight the found text and add it in the returned source map
            if (fieldsToHighlight != null && !fieldsToHighlight.isEmpty()) {
                // A highlighting failure is only logged, and the hit is still converted and added.
                try {
                    LuceneHighlighter.highlight(query, secureIndexReader, document, scoreDoc.doc, fieldsToHighlight, multiValuedFields, isTermVectorEnabledByField, analyzer, hit);
                } catch(Exception e) {
                    logger.error("Failed to highlight search results", e);
                }
            }

            // Add the document fields to the returned source map
            LuceneHelpers.convertDocumentToSourceMap(document, hit, lma);

            // The raw Lucene score is copied after the stored fields have been converted.
            hit._score = scoreDoc.score;
            // Hits keep the order of scoreDocs.
            result.hits.add(hit);
        }
    }

    /**
     * Stores aggregations requested in result.
     */
    protected void searchFacets(IndexSearcher searcher, LuceneSecureIndexReader secureIndexReader, LuceneQueryWrapper luceneQueryWrapper, LuceneResponseWrapper result) throws IOException {
        // No need to compute aggs if there are no documents
        if (secureIndexReader.isIndexEmpty()) {
            return;
        }

        // Runs one extra search for each requested facet.
        Map<String, FacetsCollector> facetsCollectorMap = searchFacetsAndFillCollectors(searcher, luceneQueryWrapper);
        for (Entry<String, FacetsCollector> entry : facetsCollectorMap.entrySet()) {
            // Each collector becomes an aggregation under its facet name; facets dropped during
            // collection get no entry in the response.
            addAggregationInResponse(entry.getValue(), secureIndexReader, Collections.singletonList(entry.getKey()), result);
        }
    }

    protected void addAggregationInResponse(FacetsCollector facetsCollector, LuceneSecureIndexReader secureIndexReader, List<String> facetsFieldList, LuceneResponseWrapper result) throws IOException {
        // Initialize each state
        List<Facets> facetsList = new ArrayList<>();
        for (String facetField : facetsFieldList) {
            // Builds the doc-values state from the reader's "facet_" field; counts cover only the
            // documents gathered in facetsCollector.
            SortedSetDocValuesReaderState state = new DefaultSortedSetDocValuesReaderState(secureIndexReader.getIndexReader(), FACET_PREFIX + facetField);
            facetsList.add(new SortedSetDocValuesFacetCounts(state, facetsCollector));
        }

        // Facets on these fields are flagged as boolean in the response.
        Set<String> booleanFields = secureIndexReader.getMappingsAnalyzer().getBooleanFieldCondensedSet();
        for (int i = 0; i < facetsList.size(); i++) {
            String facetName = facetsFieldList.get(i);
            Facets facets = facetsList.get(i);
            // A null result is stored as an empty aggregation with a document count of 0.
            FacetResult facetResult = (facets == null) ? null : facets.getTopChildren(MAX_NUMBER_OF_FACETS, FACET_PREFIX + facetName);
            if (facetResult == null) {
                Aggregation emptyAggregation = new Aggregation(new ArrayList(), 0, booleanFields.contains(facetName));
                result.aggregations.put(facetName, emptyAggregation);
            } else {
                // The placeholder label for empty values is shown as an empty string, and its
                // count is kept.
                List<LabelAndValue> labelAndValueList = Arrays.stream(facetResult.labelValues)
                        .map(lv ->
                                "__DKU__EMPTY__VALUE__".equals(lv.label) ? new LabelAndValue("", lv.value) : lv)
                        .collect(Collectors.toCollection(ArrayList::new));
                // Sums totalHits over the segments this facet's search matched, so it counts
                // matching documents, not label occurrences; a document with two tags counts once
                // here but under both labels.
                long docCount = facetsCollector.getMatchingDocs().stream().map(docs -> docs.totalHits).mapToLong(Integer::longValue).sum();
                Aggregation aggregation = new Aggregation(labelAndValueList, docCount, booleanFields.contains(facetName));
                result.aggregations.put(facetName, aggregation);
            }
        }
    }

    /**
     * Get the first document whose '_id' field has the given value
     * and whose '_type' field value is the one passed in parameter.
     */
    protected LuceneResponseWrapper getLuceneDocById(String docId, IndexableType docType, LuceneIndexManager indexManager) throws IOException, LuceneIndexException {
        checkIndexReady();
        // Both clauses are FILTER clauses, so scores are constant; with a limit of 1, any later
        // documents with the same id and type are ignored.
        Query getDocByIdQuery = new BooleanQuery.Builder()
            .add(new TermQuery(new Term("_id", docId)), BooleanClause.Occur.FILTER)
            .add(new TermQuery(new Term("_type", docType.index())), BooleanClause.Occur.FILTER)
            .build();

        LuceneResponseWrapper response = new LuceneResponseWrapper();
        // Every acquire is paired with the release in the finally block, which also runs when the
        // search or serialisation throws.
        IndexSearcher indexSearcher = indexManager.acquireIndexSearcher();
        // The timer covers the search, the hit conversion and the JSON serialisation.
        try (TimeCtx tc = DSSMetrics.timeCtx("catalog.search.getDocById")) {
            TopDocs topDocs = indexSearcher.search(getDocByIdQuery, 1);
            addHitsInResponse(indexManager.getSecureIndexReader(indexSearcher), docType, topDocs, response, indexManager);
            response.serializeJsonPayloads(indexManager.getMappingsAnalyzer().getJsons(docType.index()));
        } finally {
            indexManager.releaseIndexSearcher(indexSearcher);
            indexSearcher = null;
        }

        // A response with no hits means no document matched; that case is not an error.
        return response;
    }

    /**
     * Search documents satisfying the query and the facet filters, and return a facets collector per facet name
     * */
    private Map<String,FacetsCollector> searchFacetsAndFillCollectors(IndexSearcher searcher, LuceneQueryWrapper luceneQueryWrapper) throws IOException {
        Map<String,FacetsCollector> facetsCollectorsMap = new HashMap<>();
        // One search per facet: the main query as a FILTER, which needs no scores, minus the
        // null-value placeholder term, plus this facet's other-facet filter when there is one.
        for (Entry<String, BooleanQuery> entry : luceneQueryWrapper.getFacetsQueriesMap().entrySet()) {
            String facetName = entry.getKey();
            FacetsCollector facetsCollector = new FacetsCollector();

            // take queries into account for facets computation (the main query, the remove-null-value query and the filter/post-filter query)
            BooleanQuery.Builder facetBoolQueryBuilder = new BooleanQuery.Builder()
            .add(luceneQueryWrapper.getQuery(), BooleanClause.Occur.FILTER);

            // Remove special value indicating null value
            facetBoolQueryBuilder.add(
                    new TermQuery(new Term(facetName, "__DKU__NULL__VALUE__")),
                    BooleanClause.Occur.MUST_NOT
            );

            // The value is null for facets registered without other filters; they are counted
            // against the main query alone.
            if (entry.getValue() != null) {
                facetBoolQueryBuilder.add(entry.getValue(), BooleanClause.Occur.FILTER);
            }
            // The collector records the matching documents per segment; no ranked hit list is
            // kept.
            searcher.search(facetBoolQueryBuilder.build(), facetsCollector);

            // No need to compute aggs if there are no matching docs containing this facet
            boolean noDocValuesInTheFacetField = facetsCollector.getMatchingDocs().stream()
                .allMatch(collector -> {
                    try {
                        return collector.context.reader().getSortedSetDocValues(FACET_PREFIX + facetName) == null;
                    } catch (IOException e) {
                        // The lambda cannot throw checked exceptions, so the IOException leaves
                        // this method wrapped in a RuntimeException.
                        throw new RuntimeException(e);
                    }
                });

            if (noDocValuesInTheFacetField) {
                // Filter it out if no doc values found for this facet field
                // No exception, but a warning in the server logs
                logger.warn("No doc values found with value " + facetName + ". Facet will be filtered out.");
            } else {
                // Only facets with doc values in at least one matching segment are passed on to
                // addAggregationInResponse.
                facetsCollectorsMap.put(facetName, facetsCollector);
            }

        }

        return facetsCollectorsMap;
    }
}
