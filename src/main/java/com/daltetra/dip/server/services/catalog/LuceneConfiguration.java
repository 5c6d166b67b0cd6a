/*
 * Wires the catalog's Lucene search stack into Spring. It loads one JSON schema resource per index
 * and builds a mappings analyzer from that schema plus the facet, multivalued and JSON field sets
 * of the matching indexing queue handler. Each analyzer is paired with an index manager whose
 * folder sits under DIP_HOME, and the internal and external pairs are also combined behind one
 * alias. At construction it wipes the on-disk catalog data, and once the backend-started topic
 * fires it publishes an index initialisation event, unless the catalog is disabled.
 */
package com.daltetra.dip.server.services.catalog;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.server.notifications.backend.LuceneInitIndexEvent;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.catalog.docportal.PythonDocPortalIndexingQueueHandler;
import com.daltetra.dip.server.services.catalog.external.ExternalCatalogIndexingQueueHandler;
import com.daltetra.dip.server.services.catalog.internal.InternalCatalogIndexingQueueHandler;
import com.daltetra.dip.server.services.catalog.pages.PagesSettingsIndexingQueueHandler;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.lucene.search.IndexSearcher;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class LuceneConfiguration {

	/**
	 * Read once when the class is loaded and defaults to true; when false, the backend-started
	 * handler only logs a warning and publishes nothing.
	 */
	public static boolean IS_CATALOG_ENABLED = DKUApp.getParams().getBoolParam("dku.catalog.enabled", true);

	@Autowired
	private PubSubService pubSubService;

	/**
	 * These paths are relative to this class's package, because getSchema resolves them with
	 * Class.getResourceAsStream.
	 */
	private static final String DOC_PORTAL_SCHEMA_FILE = "docportal/index-schema-docportal.json";
	private static final String EXTERNAL_SCHEMA_FILE = "external/index-schema-external.json";
	private static final String INTERNAL_SCHEMA_FILE = "internal/index-schema-internal.json";
	private static final String COLUMN_SCHEMA_FILE = "internal/index-schema-column.json";
	private static final String PAGE_SCHEMA_FILE = "pages/index-schema-page.json";
	/**
	 * Appended to DIP_HOME, and each index manager adds its own folder name, e.g. DIP_HOME
	 * /opt/dip gives /opt/dip/data-catalog/data/lucene/index/internal-catalog.
	 */
	private static final String ROOT_INDEX_DIRECTORY = "/data-catalog/data/lucene/index/";
	public static final String ALIAS_NAME = "catalog-index-alias";

	@PostConstruct
	public void initIndex() throws IOException {
		// Static Lucene limit shared by every IndexSearcher in the JVM, defaulting to 4096 clauses
		// per boolean query.
		IndexSearcher.setMaxClauseCount(DKUApp.getParams().getIntParam("dku.catalog.maxClauseCount", 4096));
		final File indexFolder = new File(System.getProperty("DIP_HOME") + "/data-catalog/data");
		// The deleted tree contains ROOT_INDEX_DIRECTORY, so the catalog indexes on disk do not
		// survive a restart.
		DKUFileUtils.deleteDirectory(indexFolder);

		// Initialisation is only requested when the backend-started topic fires, not during bean
		// creation.
		pubSubService.subscribe("backend-started", (backendStartedEvent) -> {
			if (IS_CATALOG_ENABLED) {
				pubSubService.publish(new LuceneInitIndexEvent());
			} else {
				logger.warn("Indexing is disabled with [dku.catalog.enabled] and search results will be empty");
			}
		});
	}

	/**
	 * Each analyzer pairs one schema file with the field sets declared by the matching queue
	 * handler; a missing schema makes bean creation fail with IllegalArgumentException.
	 */
	@Bean("externalMappingsAnalyzer")
	public LuceneMappingsAnalyzer externalMappingsAnalyzer() {
		return new LuceneMappingsAnalyzer(
				"externalMappingsAnalyzer",
				getSchema(EXTERNAL_SCHEMA_FILE),
				ExternalCatalogIndexingQueueHandler.FACETS,
				ExternalCatalogIndexingQueueHandler.MULTIVALUED_FIELDS,
				ExternalCatalogIndexingQueueHandler.JSON_FIELDS
		);
	}

	@Bean("internalMappingsAnalyzer")
	public LuceneMappingsAnalyzer internalMappingsAnalyzer() {
		return new LuceneMappingsAnalyzer(
				"internalMappingsAnalyzer",
				getSchema(INTERNAL_SCHEMA_FILE),
				InternalCatalogIndexingQueueHandler.FACETS,
				InternalCatalogIndexingQueueHandler.MULTIVALUED_FIELDS,
				InternalCatalogIndexingQueueHandler.JSON_FIELDS
		);
	}

	@Bean("columnMappingsAnalyzer")
	public LuceneMappingsAnalyzer columnMappingsAnalyzer() {
		return new LuceneMappingsAnalyzer(
				"columnMappingsAnalyzer",
				getSchema(COLUMN_SCHEMA_FILE),
				InternalCatalogIndexingQueueHandler.FACETS_COLUMNS,
				InternalCatalogIndexingQueueHandler.MULTIVALUED_FIELDS_COLUMNS,
				InternalCatalogIndexingQueueHandler.JSON_FIELDS_COLUMNS
		);
	}

	/**
	 * Page and doc-portal analyzers get only a facet set, through the shorter constructor.
	 */
	@Bean("pageMappingsAnalyzer")
	public LuceneMappingsAnalyzer pageMappingsAnalyzer() {
		return new LuceneMappingsAnalyzer(
				"pageMappingsAnalyzer",
				getSchema(PAGE_SCHEMA_FILE),
				PagesSettingsIndexingQueueHandler.FACETS
		);
	}

	@Bean("pythonDocPortalMappingsAnalyzer")
	public LuceneMappingsAnalyzer pythonDocPortalMappingsAnalyzer() {
		return new LuceneMappingsAnalyzer(
				"pythonDocPortalMappingsAnalyzer",
				getSchema(DOC_PORTAL_SCHEMA_FILE),
				PythonDocPortalIndexingQueueHandler.FACETS
		);
	}

	@Bean("internalAndExternalMultiMappingsAnalyzer")
	public LuceneMultiMappingsAnalyzer internalAndExternalMultiMappingsAnalyzer() {
		return new LuceneMultiMappingsAnalyzer(
				"internalAndExternalMultiMappingsAnalyzer",
				new LuceneMappingsAnalyzer[]{internalMappingsAnalyzer(), externalMappingsAnalyzer()}
		);
	}

	/**
	 * Each single index manager gets an index name, its own folder under ROOT_INDEX_DIRECTORY and
	 * the analyzer bean for its schema.
	 */
	@Bean("externalIndexManager")
	public LuceneSingleIndexManager externalIndexManager() throws IOException {
		return new LuceneSingleIndexManager(
				"external-catalog",
				Paths.get(System.getProperty("DIP_HOME") + ROOT_INDEX_DIRECTORY + "external-catalog"),
				externalMappingsAnalyzer()
		);
	}

	@Bean("internalIndexManager")
	public LuceneSingleIndexManager internalIndexManager() throws IOException {
		return new LuceneSingleIndexManager(
				"internal-catalog",
				Paths.get(System.getProperty("DIP_HOME") + ROOT_INDEX_DIRECTORY + "internal-catalog"),
				internalMappingsAnalyzer()
		);
	}

	@Bean("columnIndexManager")
	public LuceneSingleIndexManager columnIndexManager() throws IOException {
		return new LuceneSingleIndexManager(
				"internal-columns",
				Paths.get(System.getProperty("DIP_HOME") + ROOT_INDEX_DIRECTORY + "internal-columns"),
				columnMappingsAnalyzer()
		);
	}

	@Bean("pageIndexManager")
	public LuceneSingleIndexManager pageIndexManager() throws IOException {
		return new LuceneSingleIndexManager(
				"pages-settings",
				Paths.get(System.getProperty("DIP_HOME") + ROOT_INDEX_DIRECTORY + "pages-settings"),
				pageMappingsAnalyzer()
		);
	}

	@Bean("pythonDocPortalIndexManager")
	public LuceneSingleIndexManager pythonDocPortalIndexManager() throws IOException {
		return new LuceneSingleIndexManager(
				"doc-portal",
				Paths.get(System.getProperty("DIP_HOME") + ROOT_INDEX_DIRECTORY + "doc-portal"),
				pythonDocPortalMappingsAnalyzer()
		);
	}

	/**
	 * The internal and external managers are passed in the same order as the analyzers inside
	 * internalAndExternalMultiMappingsAnalyzer.
	 */
	@Bean("internalAndExternalMultiIndexManager")
	public LuceneMultiIndexManager internalAndExternalMultiIndexManager() throws IOException {
		return new LuceneMultiIndexManager(
				ALIAS_NAME,
				internalAndExternalMultiMappingsAnalyzer(),
				internalIndexManager(),
				externalIndexManager()
		);
	}

	/**
	 * Reads a classpath resource as UTF-8 text. A missing resource (null stream) and a read
	 * failure both become an unchecked IllegalArgumentException that names the path.
	 * Try-with-resources closes the stream on every path.
	 */
	private static String getSchema(String relativePath) {
		try {
			try (final InputStream schemaInputStream = LuceneConfiguration.class.getResourceAsStream(relativePath)) {
				if (schemaInputStream == null) {
					throw new IllegalArgumentException("No resource found at " + relativePath);
				}
				return IOUtils.toString(schemaInputStream, StandardCharsets.UTF_8);
			}
		} catch (IOException e) {
			throw new IllegalArgumentException("Invalid path " + relativePath, e);
		}
	}

	private static final DKULogger logger = DKULogger.getLogger(LuceneConfiguration.class.getCanonicalName());
}
