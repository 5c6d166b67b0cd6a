/*
 * Describes where a document to extract from lives, as a JSON-polymorphic ref chosen by its `type`
 * field. `registerJSON` must run before refs are parsed, so that JSON can map each type name to
 * its subclass. An unknown type makes parsing fail with an `IllegalArgumentException`. Each
 * subclass answers `getFilePath`, whose extension callers use to tell the format.
 */
package com.daltetra.dip.docextraction.common;

import java.util.Map;

import org.springframework.web.multipart.MultipartFile;

import com.daltetra.dip.utils.JSON;

/**
 * Where a document to extract from is, in JSON by its {@code type}: a file uploaded with the request
 * ({@code local_file}), a file of a managed folder of the project ({@code managed_folder}), or a file
 * that an earlier conversion left under {@code tmp/docextraction/} of the data directory ({@code tmp_file}).
 */
public class InputRefs {
    /**
     * Guarded by the class lock through the synchronized `registerJSON`, so concurrent callers
     * register the mapping only once.
     */
    private static boolean registered;

    /** Teaches JSON the types of refs; done once. */
    public static synchronized void registerJSON() {
        if (registered) return;
        registered = true;
        JSON.registerPolymorphic(DocumentRef.class, Map.of("local_file", LocalFileDocumentRef.class,
                "managed_folder", ManagedFolderDocumentRef.class, "tmp_file", TmpDocumentRef.class), IllegalArgumentException::new);
    }

    public abstract static class DocumentRef {
        /**
         * The discriminator that the registered mapping reads, one of "local_file",
         * "managed_folder" or "tmp_file".
         */
        public String type;

        /** The path of the document in its place, whose extension tells its format. */
        public abstract String getFilePath();
    }

    public static class LocalFileDocumentRef extends DocumentRef {
        /** The file's name; the upload's name when unset. */
        public String filePath;
        /**
         * Transient, so it never comes from or goes to JSON and must be attached to the ref after
         * parsing.
         */
        public transient MultipartFile multipartFile;

        @Override
        public String getFilePath() {
            // An explicit `filePath` wins. Without one, the upload's original name is used, and
            // the result is null when neither is set.
            return filePath != null || multipartFile == null ? filePath : multipartFile.getOriginalFilename();
        }
    }

    public static class ManagedFolderDocumentRef extends DocumentRef {
        public String managedFolderId;
        public String filePath;

        @Override
        public String getFilePath() {
            return filePath;
        }
    }

    public static class TmpDocumentRef extends DocumentRef {
        public String filePath;

        @Override
        public String getFilePath() {
            return filePath;
        }
    }
}
