/*
 * Fills a search hit's highlight map with HTML-escaped fragments in which query matches are
 * wrapped in em tags. For each field kept by the secure reader, it uses Lucene's
 * FastVectorHighlighter when the field has term vectors and the analyzer-based Highlighter
 * otherwise. Single-valued fields are cut to short fragments around the best match, while
 * multivalued fields return each matching value whole. The vector highlighter is one shared static
 * instance; the standard one is built per call because it holds the query and a fragmenter it
 * swaps.
 */
package com.daltetra.dip.server.services.catalog;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.apache.lucene.analysis.Analyzer;
import com.daltetra.dss.shadelib.org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;
import com.daltetra.dss.shadelib.org.apache.lucene.document.Document;
import com.daltetra.dss.shadelib.org.apache.lucene.search.Query;
import com.daltetra.dss.shadelib.org.apache.lucene.search.highlight.Fragmenter;
import com.daltetra.dss.shadelib.org.apache.lucene.search.highlight.Highlighter;
import com.daltetra.dss.shadelib.org.apache.lucene.search.highlight.InvalidTokenOffsetsException;
import com.daltetra.dss.shadelib.org.apache.lucene.search.highlight.NullFragmenter;
import com.daltetra.dss.shadelib.org.apache.lucene.search.highlight.QueryScorer;
import com.daltetra.dss.shadelib.org.apache.lucene.search.highlight.SimpleHTMLEncoder;
import com.daltetra.dss.shadelib.org.apache.lucene.search.highlight.SimpleHTMLFormatter;
import com.daltetra.dss.shadelib.org.apache.lucene.search.highlight.SimpleSpanFragmenter;
import com.daltetra.dss.shadelib.org.apache.lucene.search.vectorhighlight.BaseFragmentsBuilder;
import com.daltetra.dss.shadelib.org.apache.lucene.search.vectorhighlight.FastVectorHighlighter;
import com.daltetra.dss.shadelib.org.apache.lucene.search.vectorhighlight.FieldQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.vectorhighlight.ScoreOrderFragmentsBuilder;
import com.daltetra.dss.shadelib.org.apache.lucene.search.vectorhighlight.SimpleBoundaryScanner;
import com.daltetra.dss.shadelib.org.apache.lucene.search.vectorhighlight.SimpleFragListBuilder;
import com.daltetra.dss.shadelib.org.apache.lucene.search.vectorhighlight.SingleFragListBuilder;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LuceneHighlighter {
	private static final DKULogger logger = DKULogger.getLogger("dku.catalog.lucene-highlighter");

	private static final String highlightHtmlTag = "em";
	/**
	 * Target fragment length in characters, used both by SimpleSpanFragmenter and as the fast
	 * highlighter's fragCharSize.
	 */
	private static final int highlightFragmentSize = 40;

	private static final FastHighlighter fastHighlighter = new FastHighlighter();

	public static void highlight(
			Query query,
			LuceneSecureIndexReader secureIndexReader,
			Document document,
			int documentId,
			Set<String> fieldsToHighlight,
			Set<String> multiValuedFields,
			Map<String, Boolean> isTermVectorEnabledByField,
			PerFieldAnalyzerWrapper analyzer,
			LuceneResponseWrapper.Hit hit) throws IOException {

		// NB: One Highlighter per call
		final StandardHighlighter standardHighlighter = new StandardHighlighter(query);

		// Built once per call and reused for every field, since it depends only on the query and
		// the reader.
		final FieldQuery fastFieldQuery = fastHighlighter.getFieldQuery(query, secureIndexReader);

		// Use field name as key because highlighter requires a field name
		for (String fieldName : secureIndexReader.filterPublicFields(document, fieldsToHighlight)) {

			final List<String> fragments;
			// Fields missing from the map default to false and go to the standard highlighter,
			// which re-analyses the stored text instead of reading term vectors.
			if (isTermVectorEnabledByField.getOrDefault(fieldName, false)) {
				fragments = getFragmentsWithFastHighlighter(fastFieldQuery, secureIndexReader, documentId, fieldName, multiValuedFields.contains(fieldName));
			} else {
				fragments = getFragmentsWithStandardHighlighter(standardHighlighter, document, documentId, analyzer, fieldName, multiValuedFields.contains(fieldName));
			}

			// Fields with no match are left out of hit.highlight rather than mapped to an empty
			// list.
			if (!fragments.isEmpty()) {
				hit.highlight.put(fieldName, fragments);
			}

		}
	}

	private static List<String> getFragmentsWithFastHighlighter(
			FieldQuery fastFieldQuery,
			LuceneSecureIndexReader secureIndexReader,
			int documentId,
			String fieldName,
			boolean isMultiValuedField) throws IOException {

		final String[] fragments = fastHighlighter.getBestFragments(
				fastFieldQuery,
				secureIndexReader,
				documentId,
				fieldName,
				isMultiValuedField
		);
		// The fast highlighter may return null; substituting an empty array keeps the caller's
		// isEmpty check working.
		return Arrays.asList(fragments == null ? new String[]{} : fragments);
	}

	private static List<String> getFragmentsWithStandardHighlighter(
			StandardHighlighter standardHighlighter,
			Document document,
			int documentId,
			PerFieldAnalyzerWrapper analyzer,
			String fieldName,
			boolean isMultiValuedField) throws IOException {

		// Each stored value is highlighted separately; a field with no stored values yields an
		// empty list.
		final String[] fieldValues = document.getValues(fieldName);

		// Only logged: every value is still highlighted, each one with the limited fragmenter.
		if (fieldValues.length > 1 && !isMultiValuedField) {
			logger.warnV("Field [%s] of document [%s] is not expected to be multivalued", fieldName, documentId);
		}

		final List<String> fragments = new LinkedList<>();
		for (String fieldValue : fieldValues) {
			try {
				final String fragment = standardHighlighter.getBestFragment(analyzer, fieldName, fieldValue, isMultiValuedField);
				if (fragment != null) {
					fragments.add(fragment);
				}
			} catch (InvalidTokenOffsetsException e) {
				// Only this value is skipped; the remaining values are still highlighted.
				logger.errorV(e, "Standard highlight failed for document [%d] on field [%s]", documentId, fieldName);
			}
		}

		return fragments;
	}

	private static class StandardHighlighter {

		private final Highlighter nativeHighlighter;

		private final Fragmenter limitedFragmenter;
		private final Fragmenter unlimitedFragmenter;

		public StandardHighlighter(final Query query) {
			// The same scorer feeds the span fragmenter and the highlighter, so fragments are
			// placed around the scored query terms.
			final QueryScorer queryScorer = new QueryScorer(query);
			// Splits text into fragments of about highlightFragmentSize characters while keeping
			// matched spans together; the NullFragmenter below keeps the whole value as one
			// fragment.
			limitedFragmenter = new SimpleSpanFragmenter(queryScorer, highlightFragmentSize);
			unlimitedFragmenter = new NullFragmenter();

			nativeHighlighter = new Highlighter(
				new SimpleHTMLFormatter(getHighlightHtmlPreTag(), getHighlightHtmlPostTag()),
				new SimpleHTMLEncoder(),
				queryScorer
			);
			nativeHighlighter.setTextFragmenter(limitedFragmenter);
			// Text beyond 50 * 1024 = 51200 characters is not analysed, so matches past that point
			// are not highlighted.
			nativeHighlighter.setMaxDocCharsToAnalyze(50 * 1024);
		}

		// Lucene Highlighter is not thread safe
		public final String getBestFragment(
				final Analyzer analyzer,
				final String fieldName,
				final String fieldValue,
				final boolean isMultiValuedField) throws IOException, InvalidTokenOffsetsException {

			if (!isMultiValuedField) {
				return nativeHighlighter.getBestFragment(analyzer, fieldName, fieldValue);
			} else {
				// The fragmenter is swapped for this call only and restored afterwards, so the
				// next single-valued field on the same instance uses the limited fragmenter again.
				nativeHighlighter.setTextFragmenter(unlimitedFragmenter);
				final String bestFragment = nativeHighlighter.getBestFragment(analyzer, fieldName, fieldValue);
				nativeHighlighter.setTextFragmenter(limitedFragmenter);
				return bestFragment;
			}
		}
	}

	private static class FastHighlighter {
		private final FastVectorHighlighter nativeHighlighterWithLimitedFragmenter;
		private final FastVectorHighlighter nativeHighlighterWithUnlimitedFragmenter;
		private final BaseFragmentsBuilder fragmentsBuilder;
		private final SimpleHTMLEncoder encoder = new SimpleHTMLEncoder();

		public FastHighlighter() {
			// The same fragments builder and em tags serve both vector highlighters.
			fragmentsBuilder = new ScoreOrderFragmentsBuilder(
					new String[]{getHighlightHtmlPreTag()},
					new String[]{getHighlightHtmlPostTag()},
					new SimpleBoundaryScanner()
			);
			// Keep each fragment within a single value of a multivalued field
			fragmentsBuilder.setDiscreteMultiValueHighlighting(true);
			// The two boolean flags are phraseHighlight and fieldMatch; both instances use the
			// same values, so a FieldQuery built by either one fits both.
			nativeHighlighterWithLimitedFragmenter = new FastVectorHighlighter(
					true,
					true,
					new SimpleFragListBuilder(),
					fragmentsBuilder
			);
			nativeHighlighterWithUnlimitedFragmenter = new FastVectorHighlighter(
					true,
					true,
					new SingleFragListBuilder(),
					fragmentsBuilder
			);
		}

		public final String[] getBestFragments(
				final FieldQuery fieldQuery,
				final LuceneSecureIndexReader secureIndexReader,
				final int docId,
				final String fieldName,
				final boolean isMultiValuedField) throws IOException {

			if (!isMultiValuedField) {
				// Single-valued: at most one fragment of about highlightFragmentSize characters.
				return nativeHighlighterWithLimitedFragmenter.getBestFragments(
						fieldQuery,
						secureIndexReader.getIndexReader(),
						docId,
						fieldName,
						highlightFragmentSize,
						1,
						new SimpleFragListBuilder(),
						fragmentsBuilder,
						new String[]{getHighlightHtmlPreTag()},
						new String[]{getHighlightHtmlPostTag()},
						encoder
				);
			} else {
				// Multivalued: unbounded size and count with SingleFragListBuilder, so each
				// matching value comes back whole, kept apart by discrete multivalue highlighting.
				return nativeHighlighterWithUnlimitedFragmenter.getBestFragments(
						fieldQuery,
						secureIndexReader.getIndexReader(),
						docId,
						fieldName,
						Integer.MAX_VALUE,
						Integer.MAX_VALUE,
						new SingleFragListBuilder(),
						fragmentsBuilder,
						new String[]{getHighlightHtmlPreTag()},
						new String[]{getHighlightHtmlPostTag()},
						encoder
				);
			}
		}

		public FieldQuery getFieldQuery(
				final Query query,
				final LuceneSecureIndexReader secureIndexReader) throws IOException {
			// Built from the limited instance only, which works for the unlimited one because
			// their phrase and field-match flags are equal.
			return nativeHighlighterWithLimitedFragmenter.getFieldQuery(
					query,
					secureIndexReader.getIndexReader()
			);
		}
	}

	/**
	 * Produces "<em>" and "</em>". Both paths also HTML-escape the field text around them.
	 */
	private static String getHighlightHtmlPreTag() {
		return String.format("<%s>", highlightHtmlTag);
	}

	private static String getHighlightHtmlPostTag() {
		return String.format("</%s>", highlightHtmlTag);
	}
}
