/*
 * Serves the public document-extraction API for one project: VLM, plain-text and structured
 * extraction, PDF conversion (streamed back or written to a managed folder) and page screenshots.
 * Each handler parses its request, calls authAndCheckAccessAndSetCRUContext to authenticate, check
 * project access (plus WRITE_CONF when output is written) and set the CRU context on the thread,
 * then passes the document ref to DocExtractionService. Request parsing happens before each try
 * block, so malformed input propagates as an exception. Failures after it are audited and, except
 * in the download endpoint, returned as an error-shaped body.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.docextraction.DocExtractionService;
import com.daltetra.dip.docextraction.Extractor;
import com.daltetra.dip.docextraction.PdfConverter;
import com.daltetra.dip.docextraction.Screenshotter;
import com.daltetra.dip.docextraction.common.InputRefs;
import com.daltetra.dip.docextraction.common.TextExtractionResponseOrError;
import com.daltetra.dip.docextraction.common.chunks.TextChunk;
import com.daltetra.dip.docextraction.common.chunks.VlmExtractionChunk;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.files.MimeTypeUtils;
import com.daltetra.dip.resourceusage.ComputeResourceUsageTicketUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.AuthCtxUsage;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.JSON;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

@Controller
public class PublicAPIDocExtractorController extends PublicAPIControllerBase {

    @Autowired
    private MetaAuthService authService;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private AuditTrailService auditTrailService;

    @Autowired
    private DocExtractionService docExtractionService;

    /**
     * Unlike the other handlers, this one reads its request from the raw request body rather than
     * from a form parameter, and it accepts no uploaded file.
     */
    @AuditInline
    @ResponseBody
    @RequestMapping(value = "/publicapi/projects/{projectKey}/document-extractors/vlm", method = RequestMethod.POST)
    public TextExtractionResponseOrError runVLMExtractor(final HttpServletRequest req,
                                                         final HttpServletResponse resp,
                                                         @PathVariable String projectKey




    ) throws Exception {
        Extractor.Request.VLM request = getRequestBodyAs(req, Extractor.Request.VLM.class);

        // Fall back to the summary extraction prompt when none is given
        if (request.settings.llmPrompt == null) {
            request.settings.llmPrompt = Extractor.getSummaryExtractionPrompt(null);
        }

        // This check runs before the try block, so whatever it raises skips the failure audit and
        // the fromError wrapping below.
        require(request.settings.llmId != null, "LLM ID is required to run VLM extraction");

        try {
            // Passing false means only project access is checked, not WRITE_CONF.
            AuthCtx authCtx = authAndCheckAccessAndSetCRUContext(req, projectKey, false);

            List<? extends VlmExtractionChunk> vlmChunks = docExtractionService.runVLMextractor(authCtx, projectKey, request);
            // Each VLM chunk becomes a plain TextChunk that holds only its promptOutput, with the
            // second build argument left null, so the response has one text chunk per VLM chunk in
            // the same order.
            List<TextChunk> textChunks = vlmChunks.stream().map(vlmChunk -> TextChunk.build(vlmChunk.promptOutput, null)).toList();

            // The success audit runs only after the service call returns, so an extraction that
            // throws is recorded only by the failure branch.
            auditTrailService.generic("docextract-extract-vlm")
                        .with("llmId", request.settings.llmId)
                        .with("windowSize", request.settings.windowSize)
                        .with("windowOverlap", request.settings.windowOverlap)
                        .emit();

            return TextExtractionResponseOrError.fromSuccess(textChunks);
        } catch (Exception e) {
            auditTrailService.failure("docextract-extract-vlm", e)
                    .with("projectKey", projectKey)
                    .with("llmId", request.settings.llmId)
                    .with("windowSize", request.settings.windowSize)
                    .with("windowOverlap", request.settings.windowOverlap)
                    .emit();
            // Any exception raised inside the try is returned as an error response instead of
            // being rethrown, and that includes an authentication or access denial.
            return TextExtractionResponseOrError.fromError(e);
        }
    }

    /**
     * The JSON request arrives in the "extractionRequest" form parameter, or in "json" as a
     * fallback, together with an optional uploaded file.
     */
    @AuditInline
    @ResponseBody
    @RequestMapping(value = "/publicapi/projects/{projectKey}/document-extractors/text", method = RequestMethod.POST)
    public Extractor.ResponseOrError.TextFirstResponseDTO runTextExtractor(final HttpServletRequest req,
                                                 final HttpServletResponse resp,
                                                 @PathVariable String projectKey,
                                                 @RequestParam(value = "file", required = false) final MultipartFile filePart




    ) throws Exception {
        // Parsing sits outside the try, so a missing or invalid parameter throws straight out and
        // is never audited.
        Extractor.Request.RawText rawTextExtractorRequest = parseRequest(req, "extractionRequest", Extractor.Request.RawText.class);

        try {
            AuthCtx authCtx = authAndCheckAccessAndSetCRUContext(req, projectKey, false);

            // This check sits inside the try, so a null document becomes an audited error response
            // rather than an exception.
            require(rawTextExtractorRequest.inputs.document != null, "Input document should not be null");

            Extractor.ResponseOrError.Tree res;

            // The presence of an upload decides which ref type is accepted. With a file, the ref
            // must be a LocalFileDocumentRef, and the upload is attached to it. Without a file,
            // only a ManagedFolderDocumentRef is accepted; for example, a LocalFileDocumentRef
            // sent with no file is rejected as unsupported.
            if (filePart != null) {
                if (! (rawTextExtractorRequest.inputs.document instanceof InputRefs.LocalFileDocumentRef localFileDocumentRef)) {
                    throw new IllegalArgumentException("If the request contains a multipart file, the input document ref should be LocalFileDocumentRef and not: " + rawTextExtractorRequest.inputs.document.getClass().getName());
                }
                // This mutates the parsed request object, so the service reaches the uploaded file
                // through the ref itself.
                localFileDocumentRef.multipartFile = filePart;
                // The false flag is the only difference between this call and the matching one in
                // runStructuredExtractor, which passes true.
                res = docExtractionService.runExtractorFromLocalFileDocumentRef(authCtx, projectKey, localFileDocumentRef, false, rawTextExtractorRequest.settings);
            } else {
                if (! (rawTextExtractorRequest.inputs.document instanceof InputRefs.ManagedFolderDocumentRef documentRef)) {
                    throw new IllegalArgumentException("Document ref: " + rawTextExtractorRequest.inputs.document.getClass().getName() + " is not supported");
                }
                res = docExtractionService.runExtractorFromManagedFolderDocumentRef(authCtx, projectKey, documentRef, false, rawTextExtractorRequest.settings);
            }

            auditTrailService.generic("docextract-extract-text")
                    .with("projectKey", projectKey)
                    .emit();

            // The error branch uses the same toDTO(false) conversion, so success and failure come
            // back in the same response shape.
            return res.toDTO(false);
        } catch (Exception e) {
            auditTrailService.failure("docextract-extract-text", e).with("projectKey", projectKey).emit();
            return Extractor.ResponseOrError.Tree.fromError(e).toDTO(false);
        }
    }


    /**
     * Mirrors runTextExtractor step for step. It differs only in the request type, in passing true
     * to the service and in adding maxSectionDepth to both audit records.
     */
    @AuditInline
    @ResponseBody
    @RequestMapping(value = "/publicapi/projects/{projectKey}/document-extractors/structured", method = RequestMethod.POST)
    public Extractor.ResponseOrError.TextFirstResponseDTO runStructuredExtractor(final HttpServletRequest req,
                                                         final HttpServletResponse resp,
                                                         @PathVariable String projectKey,
                                                         @RequestParam(value = "file", required = false) final MultipartFile filePart




    ) throws Exception {
        Extractor.Request.Structured structuredExtractorRequest = parseRequest(req, "extractionRequest", Extractor.Request.Structured.class);

        try {
            AuthCtx authCtx = authAndCheckAccessAndSetCRUContext(req, projectKey, false);

            require(structuredExtractorRequest.inputs.document != null, "Input document should not be null");

            Extractor.ResponseOrError.Tree res;

            if (filePart != null) {
                if (! (structuredExtractorRequest.inputs.document instanceof InputRefs.LocalFileDocumentRef localFileDocumentRef)) {
                    throw new IllegalArgumentException("If the request contains a multipart file, the input document ref should be LocalFileDocumentRef and not: " + structuredExtractorRequest.inputs.document.getClass().getName());
                }
                localFileDocumentRef.multipartFile = filePart;
                res = docExtractionService.runExtractorFromLocalFileDocumentRef(authCtx, projectKey, localFileDocumentRef, true, structuredExtractorRequest.settings);
            } else {
                if (! (structuredExtractorRequest.inputs.document instanceof InputRefs.ManagedFolderDocumentRef documentRef)) {
                    throw new IllegalArgumentException("Document ref: " + structuredExtractorRequest.inputs.document.getClass().getName() + " is not supported");
                }
                res = docExtractionService.runExtractorFromManagedFolderDocumentRef(authCtx, projectKey, documentRef, true, structuredExtractorRequest.settings);
            }

            auditTrailService.generic("docextract-extract-structured")
                    .with("projectKey", projectKey)
                    .with("maxSectionDepth", structuredExtractorRequest.settings.maxSectionDepth)
                    .emit();

            return res.toDTO(false);
        } catch (Exception e) {
            auditTrailService.failure("docextract-extract-structured", e)
                    .with("projectKey", projectKey)
                    .with("maxSectionDepth", structuredExtractorRequest.settings.maxSectionDepth)
                    .emit();
            return Extractor.ResponseOrError.Tree.fromError(e).toDTO(false);
        }
    }

    /**
     * Converts the document to PDF and writes the bytes straight into the HTTP response instead of
     * returning a body object. Unlike the other handlers, it rethrows failures after auditing
     * them.
     */
    @AuditInline
    @ResponseBody
    @RequestMapping(value = "/publicapi/projects/{projectKey}/document-extractors/convert/to-pdf/download", method = RequestMethod.POST)
    public void runPDFConverterAndDownload(final HttpServletRequest req,
                                           final HttpServletResponse resp,
                                           @PathVariable String projectKey,
                                           @RequestParam(value = "file", required = false) final MultipartFile filePart




    ) throws Exception {

        PdfConverter.PDFConverterRequest pdfConverterRequest = parseRequest(req, "conversionRequest", PdfConverter.PDFConverterRequest.class);

        // This runs before the try, so a null document is neither audited nor caught here.
        require(pdfConverterRequest.inputs.document != null, "Input document should not be null");

        // The name is computed before the try so that both audit branches can log it. It is the
        // upload's original filename when a file is sent, otherwise the document ref's file path,
        // or null when the ref or its path is absent.
        String fileName = filePart != null ? filePart.getOriginalFilename() : Optional.ofNullable(pdfConverterRequest.inputs).map(i -> i.document).map(InputRefs.DocumentRef::getFilePath).orElse(null);

        try {
            // Passing false means no WRITE_CONF check is made here, unlike in runPDFConverter.
            AuthCtx authCtx = authAndCheckAccessAndSetCRUContext(req, projectKey, false);

            File file = docExtractionService.runPDFConversionFromDocumentRef(authCtx, projectKey, filePart, pdfConverterRequest);

            // The converted file is read with auto-decompression and streamed as a PDF under the
            // converted file's own name, not the input's.
            writeStream(resp, DKUFileUtils.readWithAutoDecompress(file), MimeTypeUtils.fromExtension("pdf").mimeType, file.getName());

            // The success audit is emitted only after the bytes are written, so a failure during
            // streaming goes to the failure branch.
            auditTrailService.generic("docextract-to-pdf-download")
                    .with("projectKey", projectKey)
                    .with("fileName", fileName)
                    .with("outputManagedFolderId", pdfConverterRequest.outputManagedFolderRef)
                    .emit();
        } catch (Exception e) {
            auditTrailService.failure("docextract-to-pdf-download", e)
                    .with("projectKey", projectKey)
                    .with("fileName", fileName)
                    .with("outputManagedFolderId", pdfConverterRequest.outputManagedFolderRef)
                    .emit();
            // The method returns void, so there is no error body to hand back; the exception is
            // rethrown after the failure audit.
            throw e;
        }
    }

    /**
     * Writes the converted PDF into a managed folder and returns a response-or-error object
     * instead of the file bytes.
     */
    @AuditInline
    @ResponseBody
    @RequestMapping(value = "/publicapi/projects/{projectKey}/document-extractors/convert/to-pdf", method = RequestMethod.POST)
    public PdfConverter.PDFConverterResponseOrError runPDFConverter(final HttpServletRequest req,
                                                                    final HttpServletResponse resp,
                                                                    @PathVariable String projectKey,
                                                                    @RequestParam(value = "file", required = false) final MultipartFile filePart




    ) throws Exception {

        PdfConverter.PDFConverterRequest pdfConverterRequest = parseRequest(req, "conversionRequest", PdfConverter.PDFConverterRequest.class);

        require(pdfConverterRequest.inputs.document != null, "Input document should not be null");
        // A blank or missing output folder is rejected before any work starts, and the message
        // points callers to the download endpoint.
        require(StringUtils.isNotBlank(pdfConverterRequest.outputManagedFolderRef), "outputManagedFolderRef is required when writing the output file to a managed folder, use convert/to-pdf/download endpoint to download directly");

        String fileName = filePart != null ? filePart.getOriginalFilename() : Optional.ofNullable(pdfConverterRequest.inputs).map(i -> i.document).map(InputRefs.DocumentRef::getFilePath).orElse(null);

        try {
            // Passing true means that writing into the output managed folder requires WRITE_CONF
            // on the project on top of plain access.
            AuthCtx authCtx = authAndCheckAccessAndSetCRUContext(req, projectKey, true);

            // The service can report failure without throwing, through res.ok being false and
            // res.throwable. Both outcomes are audited below, and res is returned unchanged in
            // either case.
            PdfConverter.PDFConverterResponseOrError res = docExtractionService.runPDFConversionFromDocumentRefAndWriteOutputFileToManagedFolder(authCtx, projectKey, pdfConverterRequest.inputs.document, filePart, pdfConverterRequest);

            if (res.ok) {
                auditTrailService.generic("docextract-to-pdf")
                        .with("projectKey", projectKey)
                        .with("fileName", fileName)
                        .with("outputManagedFolderId", pdfConverterRequest.outputManagedFolderRef)
                        .emit();
            } else {
                auditTrailService.failure("docextract-to-pdf", res.throwable)
                        .with("projectKey", projectKey)
                        .with("fileName", fileName)
                        .with("outputManagedFolderId", pdfConverterRequest.outputManagedFolderRef)
                        .emit();
            }

            return res;
        } catch (Exception e) {
            auditTrailService.failure("docextract-to-pdf", e)
                    .with("projectKey", projectKey)
                    .with("fileName", fileName)
                    .with("outputManagedFolderId", pdfConverterRequest.outputManagedFolderRef)
                    .emit();
            return PdfConverter.PDFConverterResponseOrError.fromError(e);
        }
    }

    /**
     * Three ref kinds are accepted: a LocalFileDocumentRef when a file is uploaded, or, without an
     * upload, a ManagedFolderDocumentRef or a TmpDocumentRef.
     */
    @AuditInline
    @ResponseBody
    @RequestMapping(value = "/publicapi/projects/{projectKey}/document-extractors/screenshotter", method = RequestMethod.POST)
    public Screenshotter.ScreenshotterResponseOrError runScreenshotter(final HttpServletRequest req,
                                                                       final HttpServletResponse resp,
                                                                       @PathVariable String projectKey,
                                                                       @RequestParam(value = "file", required = false) final MultipartFile filePart




    ) throws Exception {
        // There is no separate null check on the document. A null ref fails every instanceof test
        // below and is rejected with an IllegalArgumentException, which becomes an error response.
        Screenshotter.ScreenshotterRequest screenshotterRequest = parseRequest(req, "screenshotRequest", Screenshotter.ScreenshotterRequest.class);
        try {
            // WRITE_CONF is required only when the settings name an output managed folder;
            // otherwise project access alone is enough.
            AuthCtx authCtx = authAndCheckAccessAndSetCRUContext(req, projectKey, screenshotterRequest.settings.outputManagedFolderRef != null);
            Screenshotter.ScreenshotterResponseOrError res;

            if (filePart != null) {
                if (! (screenshotterRequest.inputs.document instanceof InputRefs.LocalFileDocumentRef localFileDocumentRef)) {
                    throw new IllegalArgumentException("If the request contains a multipart file, the input document Ref should be LocalFileDocumentRef");
                }
                localFileDocumentRef.multipartFile = filePart;
                res = docExtractionService.extractScreenshotsFromLocalFileDocumentRef(authCtx, projectKey, localFileDocumentRef, screenshotterRequest.settings);
            } else {
                if (screenshotterRequest.inputs.document instanceof InputRefs.ManagedFolderDocumentRef managedFolderDocumentRef) {
                    res = docExtractionService.extractScreenshotsFromManagedFolderDocumentRef(authCtx, projectKey, managedFolderDocumentRef, screenshotterRequest.settings);
                } else if (screenshotterRequest.inputs.document instanceof InputRefs.TmpDocumentRef tmpDocumentRef) {
                    res = docExtractionService.extractScreenshotsFromTmpDocumentRef(authCtx, projectKey, tmpDocumentRef, screenshotterRequest.settings);
                } else {
                    throw new IllegalArgumentException("Document ref is not supported");
                }
            }

            // The success audit records the paging fields from the result. A failure reported by
            // the service is audited with its throwable and still returned to the caller as is.
            if (res.ok) {
                auditTrailService.generic("docextract-screenshot")
                        .with("lastResultIndex", res.lastResultIndex)
                        .with("hasMoreResults", res.hasMoreResults)
                        .with("totalResults", res.totalResults)
                        .emit();
            } else {
                auditTrailService.failure("docextract-screenshot", res.throwable)
                        .with("projectKey", projectKey)
                        .emit();
            }

            return res;
        } catch (Exception e) {
            auditTrailService.failure("docextract-screenshot", e)
                    .with("projectKey", projectKey)
                    .emit();
            return Screenshotter.ScreenshotterResponseOrError.fromError(e);
        }
    }


    /**
     *
     * @param req http servlet request default object
     * @param projectKey project key that will contain the permission check and also CRU fallback
     * @param areWritePermissionsNeeded set to true if the data extraction can lead to write operations on the DSS
     * @return mainly the AuthCtx if needed for downstream processes
     * @throws DKUSecurityException if the authentication fails
     */
    private AuthCtx authAndCheckAccessAndSetCRUContext(HttpServletRequest req,
                                                        String projectKey,
                                                        boolean areWritePermissionsNeeded
                                                        ) throws DKUSecurityException {
        // The read transaction covers only authentication, the permission checks and setting the
        // CRU context. It closes when this method returns, so the service calls made by the
        // handlers run outside it.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req);

            AuthCtx authCtx = authCtxUsage.getAuthCtx();

            // Every caller goes through the project-access check, and WRITE_CONF is checked on top
            // of it only when writes are expected.
            permissionsService.checkAnyProjectAccess(authCtx, projectKey);
            if (areWritePermissionsNeeded) {
                permissionsService.checkProjectPrivileges(authCtx, projectKey, new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.WRITE_CONF});
            }

            // This comes after the checks, so a caller rejected by either check never has the CRU
            // context set on the thread.
            ComputeResourceUsageTicketUtils.setCRUContextInThreadFromAuthCtxUsage(req, authCtxUsage);
            return authCtx;
        }
    }

    /**
     * Reads the first value of the named form parameter and falls back to the "json" parameter
     * when the named one is absent or empty, then deserialises the value into clazz. Any failure
     * becomes an IllegalArgumentException naming the expected parameter. For example, when neither
     * parameter is present, parameterValues stays null and indexing it throws inside the try. Any
     * values after the first are ignored.
     */
    private <T> T parseRequest(HttpServletRequest req, String parameterName, Class<T> clazz) {
        String[] parameterValues = req.getParameterValues(parameterName);

        if (parameterValues == null || parameterValues.length == 0) {
            parameterValues = req.getParameterValues("json");
        }
        try {
            return JSON.parse(parameterValues[0], clazz);
        }catch (Exception e) {
            throw new IllegalArgumentException("Expected parameter: " + parameterName, e);
        }
    }
}
