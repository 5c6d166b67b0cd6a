/*
 * Runs document jobs on one local file: structure extraction, PDF conversion, page screenshots,
 * and page images sent to an LLM with a prompt. withDocument resolves the document to a file, runs
 * the job and deletes its temp work folder. The file is an upload copied into that work folder, a
 * file of a managed folder, or a file under tmp/docextraction. withPdf converts the document to a
 * temp PDF when it is not one already. The methods that return a response-or-error object catch
 * every failure, log it and return an error object; the other methods throw. Compute usage is
 * reported after each job.
 */
package com.daltetra.dip.docextraction;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.docextraction.common.InputRefs;
import com.daltetra.dip.docextraction.common.chunks.VlmExtractionChunk;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.LLMClientFactory;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.managedfolder.ManagedFolderHandler;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.DKULogger;

/**
 * Extraction, PDF conversion, screenshots and VLM extraction of documents uploaded with the request,
 * in a managed folder of the project, or left under {@code tmp/docextraction/} by a conversion. The
 * work runs on a local copy; converted PDFs stay under {@code tmp/docextraction/}.
 */
@Service
public class DocExtractionService {
    static DKULogger logger = DKULogger.getLogger("dku.docextraction");
    /**
     * Render resolution for the page images sent to the LLM.
     */
    private static final float VLM_DPI = 100;

    static {
        // Registers the JSON types of the input refs once, when the class loads.
        InputRefs.registerJSON();
    }

    @Autowired private TransactionService transactionService;
    @Autowired private ManagedFolderDAO managedFolderDAO;

    private interface DocumentWork<T> {
        T run(File file, String fileName) throws Exception;
    }

    public List<? extends VlmExtractionChunk> runVLMextractor(AuthCtx authCtx, String projectKey, Extractor.Request.VLM request) throws Exception {
        Extractor.VLMSettings s = request.settings;
        // The defaults are windows of one page with no overlap. Each window advances by size minus
        // overlap, so the overlap must stay below the size or the loop could not advance.
        int size = s.windowSize == null ? 1 : s.windowSize;
        int overlap = s.windowOverlap == null ? 0 : s.windowOverlap;
        if (size < 1 || overlap < 0 || overlap >= size) {
            throw new IllegalArgumentException("The window size must be at least 1 and the overlap between 0 and the size less one");
        }
        // No upload is taken for this request, so the document comes only from its ref.
        return withDocument(authCtx, projectKey, request.inputs.document, null, (f, name) -> withPdf(f, name, pdf -> {
            List<VlmExtractionChunk> ret = new ArrayList<>();
            LLMStructuredRef llmRef = LLMStructuredRef.decodeId(s.llmId);
            // The PDF and the LLM client are both closed when all windows are done or when one
            // fails.
            try (PDDocument doc = Loader.loadPDF(pdf); LLMClient client = LLMClientFactory.get(authCtx, projectKey, llmRef)) {
                PDFRenderer renderer = new PDFRenderer(doc);
                int n = doc.getNumberOfPages();
                // Example: 5 pages, size 3, overlap 1 gives pages 1-3, then 3-5, and the break
                // stops the loop there.
                for (int start = 0; start < n; start += size - overlap) {
                    int end = Math.min(n, start + size);
                    List<LLMClient.ChatMessagePart> parts = new ArrayList<>();
                    // Each query is one user message: the prompt text, followed by the window's
                    // pages as inline PNGs in page order.
                    parts.add(new LLMClient.ChatMessagePart().withText(s.llmPrompt));
                    for (int i = start; i < end; i++) {
                        LLMClient.ChatMessagePart image = new LLMClient.ChatMessagePart();
                        image.type = LLMClient.ChatMessagePartType.IMAGE_INLINE;
                        image.imageMimeType = "image/png";
                        // Page indexes are 0-based here.
                        image.inlineImage = Base64.getEncoder().encodeToString(Screenshotter.png(renderer, i, VLM_DPI));
                        parts.add(image);
                    }
                    LLMClient.SingleCompletionQuery query = new LLMClient.SingleCompletionQuery();
                    query.messages.add(new LLMClient.ChatMessage("user", parts));
                    LLMClient.SimpleCompletionResponseOrError answer = client.complete(query, null);
                    // A failed window aborts the whole run, naming its page range, and no partial
                    // chunks are returned.
                    if (!answer.ok) throw new IllegalStateException("The LLM failed on pages " + (start + 1) + "-" + end + ": " + answer.errorMessage);
                    VlmExtractionChunk chunk = new VlmExtractionChunk();
                    // Chunk page numbers are 1-based and inclusive.
                    chunk.firstPage = start + 1;
                    chunk.lastPage = end;
                    chunk.promptOutput = answer.text;
                    ret.add(chunk);
                    // Stops once the last page is covered, so no tail window is made of pages that
                    // were already sent.
                    if (end == n) break;
                }
            }
            return ret;
        }));
    }

    public Extractor.ResponseOrError.Tree runExtractorFromLocalFileDocumentRef(AuthCtx authCtx, String projectKey, InputRefs.LocalFileDocumentRef ref,
                                                                              boolean structured, Extractor.Settings settings) throws Exception {
        // When the ref carries an upload, that upload supplies the content; the ref's file path,
        // when set, gives only the document's name.
        return withDocument(authCtx, projectKey, ref, ref.multipartFile, (f, name) -> extract(f, name, structured, settings));
    }

    public Extractor.ResponseOrError.Tree runExtractorFromManagedFolderDocumentRef(AuthCtx authCtx, String projectKey, InputRefs.ManagedFolderDocumentRef ref,
                                                                                  boolean structured, Extractor.Settings settings) throws Exception {
        return withDocument(authCtx, projectKey, ref, null, (f, name) -> extract(f, name, structured, settings));
    }

    private static Extractor.ResponseOrError.Tree extract(File f, String name, boolean structured, Extractor.Settings settings) throws IOException {
        // Unstructured extraction uses depth 0. Structured extraction with no limit set uses
        // Integer.MAX_VALUE, which keeps every section level.
        int depth = !structured ? 0 : settings == null || settings.maxSectionDepth == null ? Integer.MAX_VALUE : settings.maxSectionDepth;
        return Extractor.extract(f, name, depth);
    }

    /** Converts the upload (or else the request's document) to a PDF left under {@code tmp/docextraction/}. */
    public File runPDFConversionFromDocumentRef(AuthCtx authCtx, String projectKey, MultipartFile filePart, PdfConverter.PDFConverterRequest request) throws Exception {
        return withDocument(authCtx, projectKey, request.inputs.document, filePart, (f, name) -> {
            // Written outside the auto-deleted work folder, so the file survives the cleanup and
            // its path is returned to the caller.
            File out = new File(DSSTempUtils.getTempFolder("docextraction"), PdfConverter.pdfName(name));
            PdfConverter.convert(f, name, out);
            return out;
        });
    }

    public PdfConverter.PDFConverterResponseOrError runPDFConversionFromDocumentRefAndWriteOutputFileToManagedFolder(AuthCtx authCtx, String projectKey,
            InputRefs.DocumentRef ref, MultipartFile filePart, PdfConverter.PDFConverterRequest request) {
        try {
            return withDocument(authCtx, projectKey, ref, filePart, (f, name) -> {
                // The converted PDF is a temp file deleted on close; only its copy in the managed
                // folder remains.
                try (AutoDelete out = DSSTempUtils.getTempFile("docextraction-work", "converted", "pdf");
                     ManagedFolderHandler h = folder(projectKey, request.outputManagedFolderRef).buildHandler(authCtx)) {
                    PdfConverter.convert(f, name, out);
                    PdfConverter.PDFConverterResponseOrError r = new PdfConverter.PDFConverterResponseOrError();
                    try (InputStream in = new FileInputStream(out)) {
                        // The output is named by pdfName after the source document.
                        ManagedFolderHandler.FSItem item = h.write(PdfConverter.pdfName(name), in, true);
                        r.outputFilePath = item.path;
                        r.size = item.size;
                    }
                    r.ok = true;
                    r.outputManagedFolderRef = request.outputManagedFolderRef;
                    return r;
                }
            });
        } catch (Exception e) {
            // Any failure, such as a blank folder id or an unresolvable path, becomes an error
            // response instead of an exception.
            logger.warn("PDF conversion failed in project " + projectKey, e);
            return PdfConverter.PDFConverterResponseOrError.fromError(e);
        }
    }

    public Screenshotter.ScreenshotterResponseOrError extractScreenshotsFromLocalFileDocumentRef(AuthCtx authCtx, String projectKey,
            InputRefs.LocalFileDocumentRef ref, Screenshotter.Settings settings) {
        return screenshots(authCtx, projectKey, ref, ref.multipartFile, settings);
    }

    public Screenshotter.ScreenshotterResponseOrError extractScreenshotsFromManagedFolderDocumentRef(AuthCtx authCtx, String projectKey,
            InputRefs.ManagedFolderDocumentRef ref, Screenshotter.Settings settings) {
        return screenshots(authCtx, projectKey, ref, null, settings);
    }

    public Screenshotter.ScreenshotterResponseOrError extractScreenshotsFromTmpDocumentRef(AuthCtx authCtx, String projectKey,
            InputRefs.TmpDocumentRef ref, Screenshotter.Settings settings) {
        return screenshots(authCtx, projectKey, ref, null, settings);
    }

    /** The screenshots, inline, or written as {@code <document name>/page-<n>.png} (from 1) in the output folder. */
    private Screenshotter.ScreenshotterResponseOrError screenshots(AuthCtx authCtx, String projectKey, InputRefs.DocumentRef ref,
                                                                   MultipartFile upload, Screenshotter.Settings settings) {
        try {
            return withDocument(authCtx, projectKey, ref, upload, (f, name) -> withPdf(f, name, pdf -> {
                Screenshotter.ScreenshotterResponseOrError r = Screenshotter.take(pdf, settings);
                // Without an output folder, the screenshots stay inline as base64 data.
                if (settings.outputManagedFolderRef != null) {
                    try (ManagedFolderHandler h = folder(projectKey, settings.outputManagedFolderRef).buildHandler(authCtx)) {
                        // The folder is named after the document minus its last extension, e.g.
                        // report.v2.docx gives report.v2.
                        String dir = new File(name).getName().replaceAll("\\.[^.]*$", "");
                        for (Screenshotter.Screenshot s : r.screenshots) {
                            // Page numbers in file names are 1-based.
                            s.outputFilePath = h.write(dir + "/page-" + (s.pageIndex + 1) + ".png",
                                    new ByteArrayInputStream(Base64.getDecoder().decode(s.data)), true).path;
                            // The data is dropped once written, so the response carries only
                            // paths.
                            s.data = null;
                        }
                    }
                }
                return r;
            }));
        } catch (Exception e) {
            logger.warn("Screenshots failed in project " + projectKey, e);
            return Screenshotter.ScreenshotterResponseOrError.fromError(e);
        }
    }

    private ManagedFolder folder(String projectKey, String id) {
        // A blank id fails before any transaction is opened.
        if (StringUtils.isBlank(id)) throw new IllegalArgumentException("No managed folder given");
        // The lookup runs in a read transaction, which is closed before the folder is used.
        try (Transaction t = transactionService.beginRead()) {
            return managedFolderDAO.getMandatoryUnsafe(projectKey, id);
        }
    }

    private interface PdfWork<T> {
        T run(File pdf) throws Exception;
    }

    /** Runs on the document as a PDF: itself, or converted. */
    private static <T> T withPdf(File f, String name, PdfWork<T> work) throws Exception {
        // The extension decides: a pdf is used as it is, and anything else is converted to a temp
        // PDF that is deleted after the work.
        if (Extractor.extension(name).equals("pdf")) return work.run(f);
        try (AutoDelete pdf = DSSTempUtils.getTempFile("docextraction-work", "converted", "pdf")) {
            PdfConverter.convert(f, name, pdf);
            return work.run(pdf);
        }
    }

    /** Runs on a local file of the document: the upload when there is one, else the file the ref names. */
    private <T> T withDocument(AuthCtx authCtx, String projectKey, InputRefs.DocumentRef ref, MultipartFile upload, DocumentWork<T> work) throws Exception {
        try (AutoDelete dir = DSSTempUtils.getTempFolder("docextraction-work")) {
            // The upload's original filename is used only when the ref is absent or has no file
            // path. Otherwise the ref's path is used, even when there is an upload.
            String path = upload != null && (ref == null || ref.getFilePath() == null) ? upload.getOriginalFilename() : ref == null ? null : ref.getFilePath();
            if (StringUtils.isBlank(path)) throw new IllegalArgumentException("No document file path given");
            // Only the last path segment is kept as the document name.
            String name = new File(path).getName();
            if (upload != null) {
                // Uploads are copied into the work folder and deleted with it when the try ends.
                File f = new File(dir, name);
                upload.transferTo(f);
                return work.run(f, name);
            } else if (ref instanceof InputRefs.ManagedFolderDocumentRef mfRef) {
                try (ManagedFolderHandler h = folder(projectKey, mfRef.managedFolderId).buildHandler(authCtx)) {
                    h.getInputStream(path);
                    return work.run(h.resolve(path), name);
                }
            } else if (ref instanceof InputRefs.TmpDocumentRef) {
                // Resolves against the absolute, normalized tmp/docextraction root; a leading
                // slash is dropped so the path stays relative to it.
                Path root = ApplicationConfigurator.getFile("tmp", "docextraction").toPath().toAbsolutePath().normalize();
                File f = root.resolve(StringUtils.removeStart(path, "/")).normalize().toFile();
                // Checked after normalizing: a path whose '..' parts leave the root, such as
                // ../../x, or a path that is not a regular file, is rejected.
                if (!f.toPath().startsWith(root) || !f.isFile()) throw new IllegalArgumentException("No temporary document " + path);
                return work.run(f, name);
            }
            // Reached when there is no upload and the ref is neither a managed-folder ref nor a
            // temp ref, e.g. a local-file ref without its upload.
            throw new IllegalArgumentException("No file was uploaded for the document " + path);
        } finally {
            // Runs on failure too, so the job's compute usage is always reported and cleared.
            ComputeResourceUsageContext.reportAndClear("document extraction in " + projectKey);
        }
    }
}
