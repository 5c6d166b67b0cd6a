/*
 * Values are collected in insertion-ordered maps through the add and append methods, and build()
 * turns them into one Lucene Document using the field mappings the LuceneMappingsAnalyzer gives
 * for the type. Mapped fields go through addField, which recurses into sub-fields; unmapped ones
 * become single terms. Every facet the analyzer lists that got no value receives a placeholder
 * after the fields are added. A builder made without an id gets neither _id nor _uid, and build()
 * leaves the collected values unchanged, so it can be called again.
 */
package com.daltetra.dip.server.services.catalog;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.apache.lucene.document.Document;
import com.daltetra.dss.shadelib.org.apache.lucene.document.Field;
import com.daltetra.dss.shadelib.org.apache.lucene.document.FieldType;
import com.daltetra.dss.shadelib.org.apache.lucene.document.IntPoint;
import com.daltetra.dss.shadelib.org.apache.lucene.document.LongPoint;
import com.daltetra.dss.shadelib.org.apache.lucene.document.NumericDocValuesField;
import com.daltetra.dss.shadelib.org.apache.lucene.document.StoredField;
import com.daltetra.dss.shadelib.org.apache.lucene.document.StringField;
import com.daltetra.dss.shadelib.org.apache.lucene.document.TextField;
import com.daltetra.dss.shadelib.org.apache.lucene.facet.sortedset.SortedSetDocValuesFacetField;
import com.daltetra.dss.shadelib.org.apache.lucene.index.IndexOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Collects the values of one document of a type, then builds it: {@code _id}, {@code _type}, each
 * field and its sub-fields as its mapping says (numbers as points named {@code point_<name>}), the facet doc values, and the JSON fields stored as
 * {@code $json_<name>}. A null value is indexed as {@value #NULL_VALUE}, and so is a facet field
 * the document lacks; an empty facet label becomes {@value #EMPTY_VALUE}.
 */
public class LuceneDocBuilder {
    private static final DKULogger logger = DKULogger.getLogger("dku.catalog.docbuilder");

    /**
     * These are placeholder terms, so null and empty values can still be matched as terms.
     */
    public static final String NULL_VALUE = "__DKU__NULL__VALUE__";
    public static final String EMPTY_VALUE = "__DKU__EMPTY__VALUE__";
    public static final String FACET_PREFIX = "facet_";
    /** Holds type and id, the key a document is replaced by. */
    public static final String UID_FIELD = "_uid";

    private final String type;
    private final LuceneMappingsAnalyzer lma;
    private final String id;
    /**
     * Insertion order decides the order of fields in the document. Each entry holds every value
     * given for that name.
     */
    private final Map<String, List<Object>> values = new LinkedHashMap<>();
    /**
     * JSON values are kept apart because they are only stored, never indexed.
     */
    private final Map<String, String> jsons = new LinkedHashMap<>();

    private LuceneDocBuilder(String type, LuceneMappingsAnalyzer lma, String id) {
        this.type = type;
        this.lma = lma;
        this.id = id;
    }

    public static LuceneDocBuilder from(String type, LuceneMappingsAnalyzer lma) {
        return new LuceneDocBuilder(type, lma, null);
    }

    public static LuceneDocBuilder from(String type, LuceneMappingsAnalyzer lma, String id) {
        return new LuceneDocBuilder(type, lma, id);
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public boolean hasId() {
        return id != null;
    }

    /**
     * Example: type "dataset" with id "abc" gives "dataset/abc"; build() uses it only when an id
     * is set.
     */
    String getUid() {
        return type + "/" + id;
    }

    private LuceneDocBuilder set(String name, Object value) {
        // A fresh one-element list, so set discards any values that appendString added earlier.
        List<Object> l = new ArrayList<>();
        l.add(value);
        values.put(name, l);
        return this;
    }

    /** Sets the field's value, replacing any earlier one. */
    public LuceneDocBuilder addString(String name, String value) {
        return set(name, value);
    }

    public LuceneDocBuilder addStrings(String name, Collection<String> list) {
        // A null list gives an empty list: hasField reports true, but build adds no value for it,
        // and if the name is a facet it later gets the null placeholder.
        values.put(name, list == null ? new ArrayList<>() : new ArrayList<>(list));
        return this;
    }

    /** Adds one more value to the field. */
    public LuceneDocBuilder appendString(String name, String value) {
        // Creates the list on first use; after addString, the values are appended to that same
        // list.
        values.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        return this;
    }

    public LuceneDocBuilder addInt(String name, int value) {
        return set(name, value);
    }

    /**
     * A null Long takes the null path in addField, which adds nothing for a number field.
     */
    public LuceneDocBuilder addLong(String name, Long value) {
        return set(name, value);
    }

    public LuceneDocBuilder addBoolean(String name, boolean value) {
        return set(name, value);
    }

    public LuceneDocBuilder addJson(String name, String json) {
        jsons.put(name, json);
        return this;
    }

    public boolean hasField(String name) {
        return values.containsKey(name) || jsons.containsKey(name);
    }

    public LuceneDocBuilder remove(String name) {
        values.remove(name);
        jsons.remove(name);
        return this;
    }

    public Document build() {
        Document doc = new Document();
        Set<String> facetsSeen = new HashSet<>();
        if (id != null) {
            // _id is stored so it can be read back; _uid is indexed only.
            doc.add(new StringField("_id", id, org(true)));
            doc.add(new StringField(UID_FIELD, getUid(), org(false)));
        }
        doc.add(new StringField("_type", type, org(true)));
        // _type becomes a facet only if the analyzer lists "_type" among its facets.
        addFacet(doc, "_type", type, facetsSeen);
        Map<String, LuceneMappingsAnalyzer.Field> mapping = lma.getMappingForType(type);
        for (Map.Entry<String, List<Object>> e : values.entrySet()) {
            LuceneMappingsAnalyzer.Field field = mapping.get(e.getKey());
            for (Object value : e.getValue()) {
                if (field == null) {
                    logger.debugV("Field [%s] is not mapped for type [%s], indexed as a term", e.getKey(), type);
                    // An unmapped value is stringified into a single untokenized term, and null
                    // becomes NULL_VALUE.
                    doc.add(new StringField(e.getKey(), value == null ? NULL_VALUE : value.toString(), org(false)));
                    addFacet(doc, e.getKey(), value, facetsSeen);
                } else {
                    addField(doc, field, value, facetsSeen);
                }
            }
        }
        // Runs after all values, so only facets that no value filled get a placeholder.
        for (String facet : lma.getFacets()) {
            if (!facetsSeen.contains(facet)) {
                LuceneMappingsAnalyzer.Field field = mapping.get(facet);
                // An analyzed mapped field goes through addField's null path, so its placeholder
                // is indexed with the same options as its values.
                if (field != null && field.analyzer != null) {
                    addField(doc, field, null, facetsSeen);
                } else {
                    doc.add(new StringField(facet, NULL_VALUE, org(false)));
                }
            }
        }
        jsons.forEach((name, json) -> {
            // A null JSON is skipped; the rest are stored under the $json_ prefix and cannot be
            // searched.
            if (json != null) doc.add(new StoredField("$json_" + name, json));
        });
        return doc;
    }

    private static Field.Store org(boolean store) {
        return store ? Field.Store.YES : Field.Store.NO;
    }

    private void addField(Document doc, LuceneMappingsAnalyzer.Field field, Object value, Set<String> facetsSeen) {
        String name = field.name;
        // On the null path only STRING and TEXT fields get a placeholder. Numbers and booleans get
        // nothing, and no facet or sub-field is added.
        if (value == null) {
            if (field.type == LuceneMappingsAnalyzer.MappingFieldType.STRING || field.type == LuceneMappingsAnalyzer.MappingFieldType.TEXT) {
                // An analyzed field keeps the index options of its values (Lucene refuses a field indexed two ways)
                if (field.analyzer == null) {
                    doc.add(new StringField(name, NULL_VALUE, org(false)));
                } else {
                    // A copy of the analyzed type with storing turned off, so the placeholder is
                    // indexed like real values but never stored.
                    FieldType unstored = new FieldType(fieldType(field));
                    unstored.setStored(false);
                    doc.add(new Field(name, NULL_VALUE, unstored));
                }
            }
            return;
        }
        switch (field.type) {
            case INTEGER, LONG -> {
                // A value that is not a Number throws ClassCastException. An INTEGER field narrows
                // the long, so 3000000000 becomes -1294967296.
                long l = ((Number) value).longValue();
                if (field.type == LuceneMappingsAnalyzer.MappingFieldType.INTEGER) {
                    // The points take the point_ name, which leaves the plain name for the stored
                    // value and the doc values.
                    doc.add(new IntPoint("point_" + name, (int) l));
                    if (field.store) doc.add(new StoredField(name, (int) l));
                } else {
                    doc.add(new LongPoint("point_" + name, l));
                    if (field.store) doc.add(new StoredField(name, l));
                }
                // One doc value per document: the first value of a repeated number field.
                if (!hasDocValues(doc, name)) {
                    doc.add(new NumericDocValuesField(name, l));
                }
            }
            // Booleans are indexed as the terms "true" and "false".
            case BOOLEAN -> doc.add(new StringField(name, value.toString(), org(field.store)));
            default -> {
                String s = value.toString();
                // The default case covers every type not handled above; without an analyzer the
                // value is a single untokenized term.
                if (field.analyzer == null) {
                    doc.add(new StringField(name, s, org(field.store)));
                } else {
                    doc.add(new Field(name, s, fieldType(field)));
                }
            }
        }
        // The facet is added after the field itself, then each sub-field is given the same value
        // and may add its own facet.
        addFacet(doc, name, value, facetsSeen);
        for (LuceneMappingsAnalyzer.Field sub : field.subFields) {
            addField(doc, sub, value, facetsSeen);
        }
    }

    private static boolean hasDocValues(Document doc, String name) {
        // Looks only at the fields already added under that name.
        return Arrays.stream(doc.getFields(name)).anyMatch(f -> f instanceof NumericDocValuesField);
    }

    private static FieldType fieldType(LuceneMappingsAnalyzer.Field field) {
        // Every analyzed field indexes positions and offsets; term vectors are added only when the
        // mapping asks for them.
        FieldType ft = new FieldType(field.store ? TextField.TYPE_STORED : TextField.TYPE_NOT_STORED);
        ft.setIndexOptions(IndexOptions.DOCS_AND_FREQS_AND_POSITIONS_AND_OFFSETS);
        if (field.termVector) {
            ft.setStoreTermVectors(true);
            ft.setStoreTermVectorPositions(true);
            ft.setStoreTermVectorOffsets(true);
        }
        // Frozen, so any later attempt to change this type throws instead of altering fields built
        // from it.
        ft.freeze();
        return ft;
    }

    private void addFacet(Document doc, String name, Object value, Set<String> facetsSeen) {
        // Only facets the analyzer lists are added, and a null value adds none, which leaves the
        // facet for build's placeholder loop.
        if (value == null || !lma.getFacets().contains(name)) return;
        // Lucene's facet fields reject an empty label, so an empty string is replaced with
        // EMPTY_VALUE.
        String label = value.toString().isEmpty() ? EMPTY_VALUE : value.toString();
        // The field name carries the facet_ prefix, while facetsSeen records the name without it,
        // as build's loop expects.
        doc.add(new SortedSetDocValuesFacetField(FACET_PREFIX + name, label));
        facetsSeen.add(name);
    }
}
