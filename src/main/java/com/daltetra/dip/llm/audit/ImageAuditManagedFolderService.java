/*
 * Stores a base64 image in the managed folder of the handler the caller gives, naming it by
 * source, today's date and a random UUID. It returns the path so the caller can record where the
 * image went.
 */
package com.daltetra.dip.llm.audit;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.util.Base64;
import java.util.UUID;

import org.springframework.stereotype.Service;

import com.daltetra.dip.managedfolder.ManagedFolderHandler;

/**
 * Keeps the images that LLM queries send or make in a managed folder, under
 * {@code <source>/<date>/<random id>.<ext>}.
 */
@Service
public class ImageAuditManagedFolderService {
    public enum ImageAuditSource { TEXT_GENERATION_INPUT, IMAGE_GENERATION_INPUT, IMAGE_GENERATION_OUTPUT }

    /** Writes the image (base64 data) and gives its path in the folder. */
    public String saveImage(String base64Data, ImageAuditSource source, ManagedFolderHandler handler) throws IOException {
        byte[] data = Base64.getDecoder().decode(base64Data);
        // Only the JPEG start marker FF D8 in the first two bytes gives jpg. Anything else, and
        // any image of three bytes or fewer, is named png.
        String ext = data.length > 3 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8 ? "jpg" : "png";
        String path = "/" + source.name().toLowerCase() + "/" + LocalDate.now() + "/" + UUID.randomUUID() + "." + ext;
        handler.write(path, new ByteArrayInputStream(data), false);
        return path;
    }
}
