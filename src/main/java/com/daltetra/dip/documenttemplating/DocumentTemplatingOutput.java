/*
 * Output for document templating: the rendered .docx in base64 with its name and MIME type, or an
 * error.
 */
package com.daltetra.dip.documenttemplating;

import com.daltetra.common.server.SerializedError;

/**
 * The rendered document (its name, type and content in base64), or the error of the rendering.
 */
public class DocumentTemplatingOutput {
    public boolean ok;
    public SerializedError error;
    public String fileName;
    public String mimeType;
    public String data;
}
