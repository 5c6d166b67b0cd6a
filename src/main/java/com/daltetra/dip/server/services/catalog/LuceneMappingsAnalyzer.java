/*
 * Parses an index schema JSON into per-type field mappings and derives from them the analyzers,
 * facet config and field lookups used to index and search. The public constructor first builds the
 * named CustomAnalyzers, then reads the fields recursively into one flat map that every listed
 * type shares; the protected constructor instead merges other instances' maps. Both end in init,
 * which fills the condensed mapping and the per-type analyzer wrappers from mappings, so mappings
 * must be complete before it runs. addDocument then writes through facetsConfig, whose facet dims
 * init registered. The getters hand out the live collections, which nothing in the class changes
 * after construction.
 */
package com.daltetra.dip.server.services.catalog;

import com.daltetra.dip.server.services.IndexableType;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.apache.lucene.analysis.Analyzer;
import com.daltetra.dss.shadelib.org.apache.lucene.analysis.core.KeywordAnalyzer;
import com.daltetra.dss.shadelib.org.apache.lucene.analysis.custom.CustomAnalyzer;
import com.daltetra.dss.shadelib.org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;
import com.daltetra.dss.shadelib.org.apache.lucene.facet.FacetsConfig;
import com.daltetra.dss.shadelib.org.apache.lucene.index.IndexWriter;
import com.daltetra.dss.shadelib.org.apache.lucene.index.Term;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The fields of one index, read from its schema: {@code "analyzers"} (name to tokenizer and token
 * filters, by their Lucene names), {@code "types"} (the document types) and {@code "fields"}
 * (name to {@code type} string|text|integer|long|boolean, {@code analyzer}, {@code store},
 * {@code termVector}, {@code restricted} and sub-fields {@code "fields"}, indexed as
 * {@code <name>.<sub>} from the same value). A string field without analyzer is one exact term.
 * Facet fields get doc values under {@code facet_<field>}.
 */
public class LuceneMappingsAnalyzer {
    private static final DKULogger logger = DKULogger.getLogger("dku.catalog.mappings");

    public enum MappingFieldType {
        STRING, TEXT, INTEGER, LONG, BOOLEAN
    }

    /**
     * For a sub-field the name is its full dotted path; analyzer stays null unless the schema
     * names one, which readField demands for TEXT.
     */
    public static class Field {
        public final String name;
        public final MappingFieldType type;
        public final Analyzer analyzer;
        public final boolean store;
        public final boolean termVector;
        public final boolean restricted;
        /**
         * The same Field objects are also in the flat map under their full names, so a sub-field
         * is reachable from its parent and by name.
         */
        public final List<Field> subFields = new ArrayList<>();

        public Field(String name, MappingFieldType type, Analyzer analyzer, boolean store, boolean termVector, boolean restricted) {
            this.name = name;
            this.type = type;
            this.analyzer = analyzer;
            this.store = store;
            this.termVector = termVector;
            this.restricted = restricted;
        }

        public MappingFieldType getType() {
            return type;
        }
    }

    protected final String name;
    /** Document type to field name to field; sub-fields are listed under their full name too. */
    protected final Map<String, Map<String, Field>> mappings = new LinkedHashMap<>();
    /**
     * Union of all types' fields by name; when two types define the same name, the type iterated
     * later wins, since putAll overwrites.
     */
    protected final Map<String, Field> condensedMapping = new LinkedHashMap<>();
    /**
     * Facet names without FACET_PREFIX; init prefixes them to get the dims actually indexed.
     */
    protected final Set<String> facets = new LinkedHashSet<>();
    protected final Set<String> multivaluedFields = new LinkedHashSet<>();
    /**
     * Keyed by IndexableType.index() strings, the same kind of keys as mappings, not by the enum
     * itself.
     */
    protected final Map<String, Set<String>> jsonsByType = new HashMap<>();
    protected final FacetsConfig facetsConfig = new FacetsConfig();
    /**
     * One wrapper per type, built in init; getPerFieldAnalyzerWrapper(type) falls back to
     * condensedAnalyzerWrapper for a type not listed here.
     */
    private final Map<String, PerFieldAnalyzerWrapper> analyzerWrappers = new HashMap<>();
    private PerFieldAnalyzerWrapper condensedAnalyzerWrapper;

    public LuceneMappingsAnalyzer(String name, String schemaJson, Set<String> facets) {
        // No multivalued fields and no JSON fields.
        this(name, schemaJson, facets, Set.of(), Map.of());
    }

    public LuceneMappingsAnalyzer(String name, String schemaJson, Set<String> facets, Set<String> multivaluedFields,
            Map<IndexableType, Set<String>> jsonFieldsByType) {
        this.name = name;
        // The schema must have "fields" and "types", while "analyzers" is optional; analyzers are
        // built first because readField resolves analyzer names against them.
        JsonObject schema = JsonParser.parseString(schemaJson).getAsJsonObject();
        Map<String, Analyzer> analyzers = new HashMap<>();
        if (schema.has("analyzers")) {
            for (Map.Entry<String, JsonElement> e : schema.getAsJsonObject("analyzers").entrySet()) {
                analyzers.put(e.getKey(), buildAnalyzer(e.getValue().getAsJsonObject()));
            }
        }
        Map<String, Field> fields = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : schema.getAsJsonObject("fields").entrySet()) {
            readField(e.getKey(), e.getValue().getAsJsonObject(), analyzers, fields);
        }
        // Every type gets the very same map instance, so all types of one schema have identical
        // fields.
        schema.getAsJsonArray("types").forEach(t -> mappings.put(t.getAsString(), fields));
        jsonFieldsByType.forEach((t, f) -> jsonsByType.put(t.index(), f));
        init(facets, multivaluedFields);
    }

    /** Merges several indexes' mappings, for a search over all of them. */
    protected LuceneMappingsAnalyzer(String name, LuceneMappingsAnalyzer[] parts) {
        this.name = name;
        Set<String> allFacets = new LinkedHashSet<>();
        Set<String> allMultivalued = new LinkedHashSet<>();
        for (LuceneMappingsAnalyzer part : parts) {
            // computeIfAbsent gives each type a fresh map, so putAll never writes into a part's
            // shared map; a field defined by several parts keeps the last part's definition.
            part.mappings.forEach((t, m) -> mappings.computeIfAbsent(t, k -> new LinkedHashMap<>()).putAll(m));
            part.jsonsByType.forEach((t, j) -> jsonsByType.computeIfAbsent(t, k -> new LinkedHashSet<>()).addAll(j));
            allFacets.addAll(part.facets);
            allMultivalued.addAll(part.multivaluedFields);
        }
        init(allFacets, allMultivalued);
    }

    private void init(Set<String> facets, Set<String> multivaluedFields) {
        this.facets.addAll(facets);
        this.multivaluedFields.addAll(multivaluedFields);
        // Iterates the parameter: facet "tags" makes dim FACET_PREFIX + "tags" multivalued, so a
        // document may carry several values, and indexes it in a doc-values field of that same
        // name instead of FacetsConfig's shared default field.
        for (String facet : facets) {
            String dim = LuceneDocBuilder.FACET_PREFIX + facet;
            facetsConfig.setMultiValued(dim, true);
            facetsConfig.setIndexFieldName(dim, dim);
        }
        // Must follow the filling of mappings and precede the wrappers, which read
        // condensedMapping.
        mappings.values().forEach(condensedMapping::putAll);
        condensedAnalyzerWrapper = wrapper(condensedMapping);
        mappings.forEach((t, m) -> analyzerWrappers.put(t, wrapper(m)));
    }

    private static PerFieldAnalyzerWrapper wrapper(Map<String, Field> mapping) {
        Map<String, Analyzer> perField = new HashMap<>();
        // Fields without an analyzer (integer, long, boolean and unanalyzed string fields) fall
        // back to KeywordAnalyzer, which keeps the whole value as one token.
        mapping.values().stream().filter(f -> f.analyzer != null).forEach(f -> perField.put(f.name, f.analyzer));
        return new PerFieldAnalyzerWrapper(new KeywordAnalyzer(), perField);
    }

    private static Analyzer buildAnalyzer(JsonObject def) {
        try {
            // Tokenizer and filters are looked up by their Lucene SPI names; "tokenizer" is
            // required and "tokenizerParams" optional. The builder's IOException is rethrown
            // unchecked, so the constructor need not declare it.
            CustomAnalyzer.Builder builder = CustomAnalyzer.builder().withTokenizer(def.get("tokenizer").getAsString(), params(def, "tokenizerParams"));
            if (def.has("filters")) {
                for (JsonElement filter : def.getAsJsonArray("filters")) {
                    // A filter entry is either a bare name string or an object with "name" and
                    // optional "params".
                    if (filter.isJsonObject()) {
                        builder.addTokenFilter(filter.getAsJsonObject().get("name").getAsString(), params(filter.getAsJsonObject(), "params"));
                    } else {
                        builder.addTokenFilter(filter.getAsString());
                    }
                }
            }
            return builder.build();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Map<String, String> params(JsonObject def, String key) {
        Map<String, String> ret = new HashMap<>();
        if (def.has(key)) {
            // Every value is read as a string, numbers and booleans included, since the analysis
            // factories take string parameters.
            def.getAsJsonObject(key).entrySet().forEach(e -> ret.put(e.getKey(), e.getValue().getAsString()));
        }
        return ret;
    }

    /**
     * Puts the field, then recursively its sub-fields, into the flat map and returns it; field
     * "name" with sub-field "raw" yields entries "name" and "name.raw", the latter also in name's
     * subFields.
     */
    private static Field readField(String name, JsonObject def, Map<String, Analyzer> analyzers, Map<String, Field> fields) {
        Analyzer analyzer = null;
        if (def.has("analyzer")) {
            analyzer = analyzers.get(def.get("analyzer").getAsString());
            if (analyzer == null) {
                throw new IllegalArgumentException("Unknown analyzer " + def.get("analyzer").getAsString() + " for field " + name);
            }
        }
        // "type" is required and matched case-insensitively through toUpperCase; an unknown name
        // makes valueOf throw IllegalArgumentException.
        MappingFieldType type = MappingFieldType.valueOf(def.get("type").getAsString().toUpperCase());
        if (type == MappingFieldType.TEXT && analyzer == null) {
            throw new IllegalArgumentException("Text field " + name + " has no analyzer");
        }
        Field field = new Field(name, type, analyzer, bool(def, "store"), bool(def, "termVector"), bool(def, "restricted"));
        // The parent goes in before its sub-fields, so the LinkedHashMap keeps schema order.
        fields.put(name, field);
        if (def.has("fields")) {
            for (Map.Entry<String, JsonElement> e : def.getAsJsonObject("fields").entrySet()) {
                field.subFields.add(readField(name + "." + e.getKey(), e.getValue().getAsJsonObject(), analyzers, fields));
            }
        }
        return field;
    }

    /**
     * An absent key reads as false.
     */
    private static boolean bool(JsonObject def, String key) {
        return def.has(key) && def.get(key).getAsBoolean();
    }

    public String getName() {
        return name;
    }

    public Set<String> getTypes() {
        // Live key set of mappings, in schema order.
        return mappings.keySet();
    }

    public Set<String> getFacets() {
        return facets;
    }

    public Map<String, Field> getMappingForType(String type) {
        return mappings.getOrDefault(type, Collections.emptyMap());
    }

    public Map<String, Field> getCondensedMapping() {
        return condensedMapping;
    }

    public PerFieldAnalyzerWrapper getPerFieldAnalyzerWrapper() {
        return condensedAnalyzerWrapper;
    }

    public PerFieldAnalyzerWrapper getPerFieldAnalyzerWrapper(String type) {
        return analyzerWrappers.getOrDefault(type, condensedAnalyzerWrapper);
    }

    public FacetsConfig getFacetsConfig() {
        return facetsConfig;
    }

    public Set<String> getBooleanFieldSetForType(String type) {
        return booleanFields(getMappingForType(type));
    }

    public Set<String> getBooleanFieldCondensedSet() {
        return booleanFields(condensedMapping);
    }

    private static Set<String> booleanFields(Map<String, Field> mapping) {
        return mapping.values().stream().filter(f -> f.type == MappingFieldType.BOOLEAN).map(f -> f.name).collect(Collectors.toSet());
    }

    public Map<String, Boolean> getTermVectorMappingForType(String type) {
        return termVectors(getMappingForType(type));
    }

    public Map<String, Boolean> getTermVectorCondensedMapping() {
        return termVectors(condensedMapping);
    }

    private static Map<String, Boolean> termVectors(Map<String, Field> mapping) {
        return mapping.values().stream().collect(Collectors.toMap(f -> f.name, f -> f.termVector));
    }

    public Set<String> getJsons(String type) {
        return jsonsByType.getOrDefault(type, Collections.emptySet());
    }

    public Set<String> getCondensedJsons() {
        Set<String> ret = new LinkedHashSet<>();
        jsonsByType.values().forEach(ret::addAll);
        return ret;
    }

    /**
     * Ignores type: every type gets the same index-wide set.
     */
    public Set<String> getMultivaluedFieldSetForType(String type) {
        return multivaluedFields;
    }

    /** Field name to whether its value is stored, so returned in a hit's source. */
    public Map<String, Object> getSerializableMappingForType(String type) {
        return getMappingForType(type).values().stream().collect(Collectors.toMap(f -> f.name, f -> (Object) f.store));
    }

    public Map<String, MappingFieldType> getFieldTypeMappingForType(String type) {
        return getMappingForType(type).values().stream().collect(Collectors.toMap(f -> f.name, f -> f.type));
    }

    /**
     * Adds the document, replacing the one of the same type and id if any; a document without id
     * is only added.
     */
    public void addDocument(IndexWriter indexWriter, LuceneDocBuilder doc) throws IOException {
        // An unknown type is only logged; the document is still written.
        if (!mappings.containsKey(doc.getType())) {
            logger.warnV("Type [%s] is not in the mappings of %s", doc.getType(), name);
        }
        if (doc.hasId()) {
            // updateDocument deletes every document holding the same uid term and adds this one in
            // one step; facetsConfig.build turns the facet fields into the dims init configured.
            indexWriter.updateDocument(new Term(LuceneDocBuilder.UID_FIELD, doc.getUid()), facetsConfig.build(doc.build()));
        } else {
            indexWriter.addDocument(facetsConfig.build(doc.build()));
        }
    }
}
