package com.company.product.services.notification.message.email.util;

import jakarta.activation.FileDataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A file attachment that keeps track of the streams it opened, so that the file can be deleted
 * once the email is sent.
 */
public class AttachmentFileDataSource extends FileDataSource {

    private final List<InputStream> openStreams = new ArrayList<>();

    public AttachmentFileDataSource(File file) {
        super(file);
    }

    @Override
    public synchronized InputStream getInputStream() throws IOException {
        InputStream stream = super.getInputStream();
        openStreams.add(stream);
        return stream;
    }

    /**
     * Closes the streams opened on the file and deletes it; false when it cannot be deleted.
     */
    public synchronized boolean closeAndKill() {
        for (InputStream stream : openStreams) {
            try {
                stream.close();
            } catch (IOException e) {
                // A stream that fails to close may keep the file; the delete below reports it.
            }
        }
        openStreams.clear();
        return !getFile().exists() || getFile().delete();
    }
}
