package com.company.product.socket.sending.dto.outgoing;

import com.company.product.socket.sending.dto.incoming.IncomingObject;
import com.company.product.socket.utils.MessagePartBlockUtils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * A file sent as a part; closing it deletes the file when it was to be deleted once sent.
 */
public class OutgoingFile extends OutgoingPart implements Closeable {

    private final File file;
    private final boolean deleteFile;

    public OutgoingFile(File file, boolean deleteFile) {
        super(IncomingObject.BLOCK_TYPE.FILE_DATA);
        this.file = file;
        this.deleteFile = deleteFile;
    }

    public File getFile() {
        return file;
    }

    @Override
    public List<byte[]> toBlocks() throws IOException {
        return MessagePartBlockUtils.toBlocks(Files.readAllBytes(file.toPath()));
    }

    @Override
    public long getDataLength() {
        return file.length();
    }

    @Override
    public void close() {
        if (deleteFile) {
            FileUtils.deleteQuietly(file);
        }
    }
}
