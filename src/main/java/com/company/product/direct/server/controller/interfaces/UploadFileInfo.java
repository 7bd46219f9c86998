package com.company.product.direct.server.controller.interfaces;

import java.io.IOException;
import java.io.InputStream;

/**
 * A file uploaded with a call: the form field it came in, its name on the client, and its content.
 */
public interface UploadFileInfo {

    String getFileUploadFieldName();

    String getOriginalFilename();

    InputStream getStream() throws IOException;
}
