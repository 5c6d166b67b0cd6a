/*
 * Keeps the Lucene index of page settings in step with queue events. An init event waits a fixed
 * delay, reloads the settings file and indexes every listed page. A force event first clears the
 * index, then does the same reload and indexing. Each page becomes one document built with the
 * page mappings analyzer, and the index writer is committed once, after the whole list. Only then
 * is the inherited initialized flag set, and events with any other name are ignored.
 */
package com.daltetra.dip.server.services.catalog.pages;

import com.daltetra.dip.server.notifications.backend.BackendEvent;
import com.daltetra.dip.server.services.PagesSettingsSearchService;
import com.daltetra.dip.server.services.catalog.AbstractIndexingQueueHandler;
import com.daltetra.dip.server.services.catalog.AbstractSearchService;
import com.daltetra.dip.server.services.catalog.LuceneDocBuilder;
import com.daltetra.dip.server.services.catalog.LuceneIndexManager;
import com.daltetra.dip.server.services.catalog.LuceneMappingsAnalyzer;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class PagesSettingsIndexingQueueHandler extends AbstractIndexingQueueHandler {
    @Autowired
    private PagesSettingsSearchService pagesSettingsSearchService;
    
    @Autowired @Qualifier("pageMappingsAnalyzer")
    private LuceneMappingsAnalyzer pageLuceneMappingsAnalyzer;
    @Autowired @Qualifier("pageIndexManager")
    private LuceneIndexManager pageIndexManager;

    private static final DKULogger logger = DKULogger.getLogger(PagesSettingsIndexingQueueHandler.class.getName());
    
    public static final Set<String> FACETS = Set.of("scope");
    
    public PagesSettingsIndexingQueueHandler() {
        // Registers this handler with the base class under the queue name pages-settings.
        super("pages-settings");
    }

    @Override
    public void handleQueueEvent(BackendEvent event) throws Exception {
        String name = event.getName();
        if ("lucene-init-index".equals(name)) {
            TimeUnit.MILLISECONDS.sleep(AbstractSearchService.INITIAL_DELAY);
            pagesSettingsSearchService.refreshSettingsFile();
            indexAll();
        } else if ("page-settings-force-index-all".equals(name)) {
            logger.info("Force a re-index of all plugins/pages");
            // Only the force event clears the index; the init event adds documents to whatever the
            // index already holds.
            pageIndexManager.clearIndex();
            pagesSettingsSearchService.refreshSettingsFile();
            indexAll();
        }
    }

    private void indexAll() throws IOException, InterruptedException {
        for(PagesSettingsSearchService.PageSettings page : pagesSettingsSearchService.list()) {
            indexPage(page);
        }
        logger.debug("Complete reindexing done");
        // A single commit covers the full pass. Because initialized is set only after this
        // returns, a failure while adding documents leaves it unset.
        pageIndexManager.commitIndexWriterAndRefreshIndexSearcherOrWait();
        initialized = true;
    }
    
    private void indexPage(PagesSettingsSearchService.PageSettings page) throws InterruptedException {
        LuceneDocBuilder doc = LuceneDocBuilder.from(PagesSettingsCatalogService.TYPE, pageLuceneMappingsAnalyzer);
        doc.addString("url", page.url);
        doc.addString("name", page.label);
        doc.addString("path", page.path);
        doc.addString("scope", page.scope);
        // A null permission is stored as a fixed marker string, so every document carries a
        // permission value.
        doc.addString("permission", page.permission == null ? "__DKU__NULL__VALUE__" : page.permission);
        pageIndexManager.addDocument(doc);
    }

}
