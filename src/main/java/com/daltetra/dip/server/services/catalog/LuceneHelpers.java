/*
 * Rebuilds a search hit's _type, _id and _source map from the stored fields of a Lucene Document.
 * The mappings analyzer decides which fields are serialisable, which are multivalued and how each
 * stored value is turned back into a Java value.
 */
package com.daltetra.dip.server.services.catalog;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.apache.lucene.document.Document;
import com.daltetra.dss.shadelib.org.apache.lucene.index.IndexableField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LuceneHelpers {
	private static final DKULogger logger = DKULogger.getLogger("dku.lucene.helpers");

	/**
	 * A field enters _source when its name starts with $json_ or when the type's serializable
	 * mapping marks it true; && binds tighter than ||, so $json_ fields skip the mapping check.
	 */
	public static void convertDocumentToSourceMap(Document hitDoc, LuceneResponseWrapper.HitCommon hit, LuceneMappingsAnalyzer lma) {
		final String type = hitDoc.getField("_type").stringValue();
		hit._type = type;

		for (IndexableField field : hitDoc.getFields()) {
			if (field.name().equals("_type")) {
				// Skip _type field
				continue;
			} else if (field.name().equals("_id")) {
				// Add _id field to hit
				hit._id = field.stringValue();
			} else if (field.name().startsWith("$json_") || lma.getSerializableMappingForType(type).containsKey(field.name()) && (Boolean) lma.getSerializableMappingForType(type).get(field.name())) {
				// Build _source from serializable fields
				addFieldInSource(field, hit._source, lma.getMultivaluedFieldSetForType(type), lma.getFieldTypeMappingForType(type));
			}
		}
	}

	/**
	 * The first value of a field is stored bare, or as a one-element list if the field is
	 * multivalued, and later values with that name are appended to the list. If the first value
	 * was stored bare, a repeat is logged and dropped. Example: multivalued tags stored as a then
	 * b gives [a], then [a, b].
	 */
	private static void addFieldInSource(IndexableField field, Map<String, Object> source, Set<String> multivaluedFields, Map<String, LuceneMappingsAnalyzer.MappingFieldType> fieldTypes) {
		// $json_ fields are always read as strings, without a lookup in fieldTypes.
		LuceneMappingsAnalyzer.MappingFieldType fieldType = field.name().startsWith("$json_")
				? LuceneMappingsAnalyzer.MappingFieldType.STRING
				: fieldTypes.get(field.name());

		if (source.containsKey(field.name())) {
			final Object storedObj = source.get(field.name());
			if (storedObj instanceof List) {
				((List) storedObj).add(getFieldValue(field, false, fieldType));
			} else {
				logger.errorV("Field [%s] should not be multivalued", field.name());
			}
		} else {
			source.put(field.name(), getFieldValue(field, multivaluedFields.contains(field.name()), fieldType));
		}
	}

	/**
	 * Booleans are stored as text, so anything other than exactly true or false becomes null; any
	 * type not handled below throws IllegalStateException.
	 */
	private static Object getFieldValue(IndexableField field, boolean isMultivalued, LuceneMappingsAnalyzer.MappingFieldType fieldType) {
		Object fieldValue;

		if (fieldType == LuceneMappingsAnalyzer.MappingFieldType.BOOLEAN) {
			final String stringFieldValue = field.stringValue();
			if ("true".equals(stringFieldValue)) {
				fieldValue = true;
			} else if ("false".equals(stringFieldValue)) {
				fieldValue = false;
			} else {
				fieldValue = null;
			}
		} else if (fieldType == LuceneMappingsAnalyzer.MappingFieldType.INTEGER || fieldType == LuceneMappingsAnalyzer.MappingFieldType.LONG) {
			fieldValue = field.numericValue();
		} else if (fieldType == LuceneMappingsAnalyzer.MappingFieldType.STRING || fieldType == LuceneMappingsAnalyzer.MappingFieldType.TEXT) {
			fieldValue = field.stringValue();
		} else {
			throw new IllegalStateException("Field type " + fieldType.name() + " not implemented");
		}

		// Wrapped in a mutable ArrayList because singletonList cannot be appended to, and
		// addFieldInSource appends later values.
		return isMultivalued ? new ArrayList(Collections.singletonList(fieldValue)) : fieldValue;
	}
}
