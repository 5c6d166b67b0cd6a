/*
 * Declares the contract for one managed Lucene index: its name and mappings analyzer, adding
 * documents and deleting those that match a query, committing or clearing the writer, and
 * acquiring, releasing and refreshing searchers. The add, delete, commit and clear methods declare
 * InterruptedException, and most searcher methods declare IOException.
 */
package com.daltetra.dip.server.services.catalog;

import com.daltetra.dss.shadelib.org.apache.lucene.search.IndexSearcher;
import com.daltetra.dss.shadelib.org.apache.lucene.search.Query;

import java.io.IOException;

public interface LuceneIndexManager {

	LuceneMappingsAnalyzer getMappingsAnalyzer();

	void commitIndexWriter() throws InterruptedException;

	void commitIndexWriterAndRefreshIndexSearcherOrWait() throws IOException, InterruptedException;

	void clearIndex() throws InterruptedException;

	IndexSearcher acquireIndexSearcher() throws IOException;

	void releaseIndexSearcher(IndexSearcher indexSearcher) throws IOException;

	boolean refreshIndexSearcher() throws IOException;

	void refreshIndexSearcherOrWait() throws IOException;

	LuceneSecureIndexReader getSecureIndexReader(IndexSearcher indexSearcher);

	void startRefreshThread();

	boolean indexExists() throws IOException;

	String getIndexName();

	void addDocument(LuceneDocBuilder doc) throws InterruptedException;

	void deleteDocuments(Query luceneQuery) throws IOException, InterruptedException;
}
