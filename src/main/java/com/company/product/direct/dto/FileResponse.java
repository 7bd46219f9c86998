package com.company.product.direct.dto;

import java.io.File;

/**
 * A file returned by a called method, told when it has been sent (or failed to be) and whether
 * the transport deleted it already.
 */
public class FileResponse extends File {

    public FileResponse(File file) {
        super(file.getPath());
    }

    /**
     * Called once the file was sent or sending failed.
     */
    public void complete(boolean success, boolean wasDeleted) {
    }
}
