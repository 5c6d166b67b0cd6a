/*
 * Turns generated Python documentation into Lucene documents and keeps the doc-portal index in
 * step with backend events. handleQueueEvent dispatches on the event name. A generation event
 * reindexes the listed packages, either after wiping the whole index or after deleting each
 * package's earlier documents by project key and scope. A project deletion removes that project's
 * project-scoped documents, and a flush request commits and refreshes. Each package tree is
 * flattened into one entry per package, module, class and function, tagged with a node type, and
 * written through indexSingleEntry into the shared index manager.
 */
package com.daltetra.dip.server.services.catalog.docportal;

import static com.daltetra.dss.shadelib.org.apache.lucene.search.BooleanClause.Occur.FILTER;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.docportal.PythonDocPortalService;
import com.daltetra.dip.docportal.PythonDocPortalService.PackageScope;
import com.daltetra.dip.docportal.PythonDocPortalService.Param;
import com.daltetra.dip.server.notifications.backend.BackendEvent;
import com.daltetra.dip.server.services.IndexableType;
import com.daltetra.dip.server.services.catalog.AbstractIndexingQueueHandler;
import com.daltetra.dip.server.services.catalog.LuceneDocBuilder;
import com.daltetra.dip.server.services.catalog.LuceneIndexManager;
import com.daltetra.dip.server.services.catalog.LuceneMappingsAnalyzer;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.apache.lucene.index.Term;
import com.daltetra.dss.shadelib.org.apache.lucene.search.BooleanQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.TermQuery;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class PythonDocPortalIndexingQueueHandler extends AbstractIndexingQueueHandler {

    public static final Set<String> FACETS = new HashSet<>();
    /**
     * Document type under which every entry is built; the search service uses the same value to
     * pick the per-field analyzer, the mappings and the JSON payloads, so both sides must agree.
     */
    public static final String TYPE = IndexableType.DOC_PORTAL.index();

    public PythonDocPortalIndexingQueueHandler() {
        super("doc-portal");
    }

    /**
     * Field names written by indexSingleEntry. The search service statically imports them for its
     * term filters and text boosts, and removePreviouslyIndexedPackage matches on projectKey and
     * packageScope, so renaming one changes indexing, deletion and search together.
     */
    public static final String PACKAGE_SCOPE_FIELD = "packageScope";
    public static final String PROJECT_KEY_FIELD = "projectKey";
    public static final String DOCSTRING_FIELD = "docstring";
    public static final String NODE_TYPE_FIELD = "nodeType";
    public static final String IMPORT_PATH_FIELD = "importPath";
    public static final String ARGUMENTS_FIELD = "arguments";
    public static final String NAME_FIELD = "name";
    public static final String FUNCTION_NAME_FIELD = "functionName";
    public static final String CLASS_NAME_FIELD = "className";
    public static final String MODULE_NAME_FIELD = "moduleName";
    public static final String PACKAGE_NAME_FIELD = "packageName";

    @Autowired
    private PythonDocPortalService docPortalService;

    @Autowired
    @Qualifier("pythonDocPortalMappingsAnalyzer")
    private LuceneMappingsAnalyzer pythonDocPortalMappingsAnalyzer;

    @Autowired
    @Qualifier("pythonDocPortalIndexManager")
    private LuceneIndexManager pythonDocPortalIndexManager;

    /**
     * Flat view of one documented node. Levels below the node stay null: a module entry has
     * className and functionName null, and a package entry has only its package name, import path
     * and scope.
     */
    public static class IndexedEntry {
        public String projectKey;
        public String authorized_members;

        public String packageName;
        public String moduleName;
        public String className;
        public String functionName;
        public String name;
        public List<Param> arguments;
        public String importPath;
        public String docstring;
        public PackageScope packageScope;

        public IndexedEntry(String projectKey, String authorized_members,
                            String importPath,
                            String packageName, String moduleName, String className, String functionName,
                            String name, List<Param> arguments, String docstring,
                            String path, PackageScope scope) {

            this.projectKey = projectKey;
            this.authorized_members = authorized_members;

            this.importPath = importPath;
            this.packageName = packageName;
            this.moduleName = moduleName;
            this.className = className;
            this.functionName = functionName;
            this.name = name;

            this.arguments = arguments;
            this.docstring = docstring;
            this.packageScope = scope;
        }
    }



    /**
     * Event names not listed in the switch fall through and are ignored.
     */
    @Override
    public void handleQueueEvent(BackendEvent event) throws Exception {
        switch (event.getName()) {
            case "docportal-documentation-generated": {
                // The cast relies on the event name identifying the event class; a mismatched pair
                // would throw ClassCastException here.
                PythonDocPortalService.DocPortalDocumentationGeneratedEvent docEvent = (PythonDocPortalService.DocPortalDocumentationGeneratedEvent) event;

                indexPackages(docEvent.clearAllPreviousDocuments, docEvent.packagesToIndex);

                // initialized guards the refresh thread so it is started on the first generation
                // event only, and later events reuse it.
                if (!initialized) {
                    pythonDocPortalIndexManager.startRefreshThread();
                }
                initialized = true;
                break;
            }
            case "docportal-documentation-project-deleted": {
                PythonDocPortalService.DocPortalDocumentationProjectDeletedEvent docEvent = (PythonDocPortalService.DocPortalDocumentationProjectDeletedEvent) event;
                removePreviouslyIndexedPackage(docEvent.projectKey, PackageScope.PROJECT);
                break;
            }
            case "flush-requested":
                pythonDocPortalIndexManager.commitIndexWriterAndRefreshIndexSearcherOrWait();
                break;
        }
    }

    /**
     * With clearAllPreviousDocuments the index is wiped first and committed at the end. Without
     * it, each package's old documents are deleted just before it is re-added, and no commit is
     * issued here. A failure while clearing propagates, but a failure in one package is logged and
     * the loop moves on to the next.
     */
    private void indexPackages(boolean clearAllPreviousDocuments, List<PythonDocPortalService.DocPortalPackagesToIndex> packagesToIndex) throws InterruptedException, IOException {
        if (clearAllPreviousDocuments) {
            logger.debug("clearing documentation portal index");
            pythonDocPortalIndexManager.clearIndex();
        }
        logger.debugV("Will index %d packages", packagesToIndex.size());

        for (PythonDocPortalService.DocPortalPackagesToIndex packageToIndex : packagesToIndex) {
            try {
                // A freshly cleared index holds nothing to delete, so the per-package delete runs
                // only on incremental updates.
                if (!clearAllPreviousDocuments) {
                    removePreviouslyIndexedPackage(packageToIndex.projectKey(), packageToIndex.packageScope());
                }
                indexPackage(packageToIndex);
            } catch (Exception e) {
                logger.error("Could not index python package", e);
            }
        }
        if (clearAllPreviousDocuments) {
            logger.debug("Complete reindexing done");
            pythonDocPortalIndexManager.commitIndexWriterAndRefreshIndexSearcherOrWait();
        }
    }

    /**
     * All clauses are FILTER, so a document must match every added term. A null projectKey drops
     * the project clause, which deletes every document of that scope across all projects, for
     * example the whole global scope.
     */
    public void removePreviouslyIndexedPackage(String projectKey, PackageScope scope) throws IOException, InterruptedException {
        BooleanQuery.Builder booleanQueryBuilder = new BooleanQuery.Builder();

        if (projectKey != null) {
            booleanQueryBuilder.add(new TermQuery(new Term(PROJECT_KEY_FIELD, projectKey)), FILTER);
        }
        booleanQueryBuilder.add(new TermQuery(new Term(PACKAGE_SCOPE_FIELD, scope.toString())), FILTER);

        BooleanQuery booleanQuery = booleanQueryBuilder.build();
        pythonDocPortalIndexManager.deleteDocuments(booleanQuery);
    }

    /**
     * The relative path strips the base folder plus one separator character. For example, a base
     * of /data/dss and an output of /data/dss/docs/P1 give docs/P1. This assumes the output path
     * lies under the base folder; otherwise substring yields a wrong value or throws.
     */
    private void indexPackage(PythonDocPortalService.DocPortalPackagesToIndex packagesToIndex) throws IOException, InterruptedException {
        String filePathRelativeToHome = docPortalService.getOutputPath(packagesToIndex.projectKey(), packagesToIndex.packageScope().toString()).getAbsolutePath()
            .substring(DKUApp.getBaseFolder().length() + 1);
        logger.info("Start indexing for: " + filePathRelativeToHome);
        List<String> packages = docPortalService.listPackages(packagesToIndex.projectKey(), packagesToIndex.packageScope().toString());
        for (String p : packages) {
            PythonDocPortalService.Package docPackage = docPortalService.getProjectPythonDoc(packagesToIndex.projectKey(), p, packagesToIndex.packageScope().toString());
            indexPackage(docPackage, packagesToIndex.projectKey(), packagesToIndex.packageScope(), filePathRelativeToHome);
        }

        // index root package
        PythonDocPortalService.Package root = docPortalService.getProjectPythonDoc(packagesToIndex.projectKey(), null, packagesToIndex.packageScope().toString());
        // Requesting the package with a null name loads the root package, which is handled after
        // every named package.
        indexPackage(root, packagesToIndex.projectKey(), packagesToIndex.packageScope(), filePathRelativeToHome);
        logger.info("Done indexing for: " + filePathRelativeToHome);
    }

    /**
     * A null package or one carrying a documentation error is logged and skipped, so no entries at
     * all are produced for it.
     */
    private void indexPackage(PythonDocPortalService.Package p, String projectKey, PackageScope scope, String filePathRelativeToHome) throws InterruptedException {
        if (p == null) {
            if (projectKey != null) {
                logger.debugV("Not indexing %s (%s) because package is empty for packageScope %s", projectKey, filePathRelativeToHome, scope);
            } else {
                logger.debugV("Not indexing %s because package is empty for packageScope %s", filePathRelativeToHome, scope);
            }
            return;
        }
        if (p.documentationError != null) {
            logger.infoV("Not indexing %s from %s because of documentation error for packageScope %s", p.name, projectKey, scope);
            return;
        }

        String packageName = p.name;
        String importPath = p.importPath;

        if (".".equals(p.importPath)) { // on the root package we need to be careful with the packageName and the importPath not to put a dot in it
            // With both nulled, the root package gets no PACKAGE entry, and its modules, classes
            // and functions carry no package name or import path.
            packageName = null;
            importPath = null;
        }

        // Package
        if (packageName != null) {
            // A package entry uses the package name as its searchable name and has no arguments or
            // docstring.
            IndexedEntry entry = new IndexedEntry(projectKey, null, importPath, packageName, null, null, null, packageName, null, null, filePathRelativeToHome, scope);
            indexSingleEntry(entry, "PACKAGE");
        }

        // Modules
        if (p.modules == null) return;
        for (PythonDocPortalService.Module m : p.modules) {
            IndexedEntry moduleEntry = new IndexedEntry(projectKey, null, importPath, packageName, m.name, null, null, m.name, null, m.docstring, filePathRelativeToHome, scope);
            indexSingleEntry(moduleEntry, "MODULE");

            // Classes
            if (m.classes != null) {
                for (PythonDocPortalService.Class c : m.classes) {
                    // The class entry takes the class's params as its arguments, so they appear in
                    // the arguments field like a function signature.
                    IndexedEntry classEntry = new IndexedEntry(projectKey, null, importPath, packageName, m.name, c.name, null, c.name, c.params, c.docstring, filePathRelativeToHome, scope);
                    indexSingleEntry(classEntry, "CLASS");

                    // Class methods
                    indexFunction(projectKey, importPath, packageName, m.name, c.name, filePathRelativeToHome, c.functions, scope);
                }
            }

            // Functions
            indexFunction(projectKey, importPath, packageName, m.name, null, filePathRelativeToHome, m.functions, scope);
        }
    }

    /**
     * Called once per class with its className for methods, and once per module with a null
     * className for module-level functions. A null list adds nothing.
     */
    private void indexFunction(String projectKey, String importPath, String packageName, String moduleName, String className,
                               String filePathRelativeToHome, List<PythonDocPortalService.Function> functions, PackageScope scope) throws InterruptedException {
        if (functions == null) return;
        for (PythonDocPortalService.Function f : functions) {
            IndexedEntry funcEntry = new IndexedEntry(projectKey, null, importPath, packageName, moduleName, className, f.name, f.name, f.params, f.docstring, filePathRelativeToHome, scope);
            indexSingleEntry(funcEntry, "FUNCTION");
        }
    }

    /**
     * Arguments become a single string. A param with a blank name is skipped, and one with a blank
     * type is dropped too; the others render as "name: type" joined by ", ". For example,
     * [(x,int),(y,blank),(blank,str)] gives "x: int". An empty or all-skipped list gives an empty
     * string, while null arguments leave the field null.
     */
    public void indexSingleEntry(IndexedEntry e, String nodeType) throws InterruptedException {
        String params = null;
        if (e.arguments != null) {
            List<String> ss = new ArrayList<>();
            for (Param param : e.arguments) {
                if (StringUtils.isBlank(param.name)) continue;
                if (StringUtils.isNotBlank(param.type)) ss.add(param.name + ": " + param.type);
            }
            params = String.join(", ", ss);
        }

        LuceneDocBuilder doc = LuceneDocBuilder.from(TYPE, pythonDocPortalMappingsAnalyzer);

        doc.addString(PROJECT_KEY_FIELD, e.projectKey);
        doc.addString(PACKAGE_NAME_FIELD, e.packageName);
        doc.addString(MODULE_NAME_FIELD, e.moduleName);
        doc.addString(CLASS_NAME_FIELD, e.className);
        doc.addString(FUNCTION_NAME_FIELD, e.functionName);
        doc.addString(NAME_FIELD, e.name);
        doc.addString(ARGUMENTS_FIELD, params);
        doc.addString(IMPORT_PATH_FIELD, e.importPath);
        doc.addString(DOCSTRING_FIELD, e.docstring);
        doc.addString(NODE_TYPE_FIELD, nodeType);
        // packageScope must be non-null, or toString throws here. Its toString form is what
        // removePreviouslyIndexedPackage and the search security filter compare against.
        doc.addString(PACKAGE_SCOPE_FIELD, e.packageScope.toString());

        // The document is only handed to the index manager; it becomes visible after a later
        // commit and refresh, such as a flush or the end of a full reindex.
        pythonDocPortalIndexManager.addDocument(doc);
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.docportal.indexer");
}
