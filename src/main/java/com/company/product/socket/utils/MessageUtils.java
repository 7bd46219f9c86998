package com.company.product.socket.utils;

import com.company.product.socket.log.SocketCallLogger;
import com.company.product.socket.sending.dto.incoming.IncomingObject;
import com.company.product.socket.sending.dto.outgoing.OutgoingBytes;
import com.company.product.socket.sending.dto.outgoing.OutgoingFile;
import com.company.product.socket.sending.dto.outgoing.OutgoingPart;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import lombok.Getter;

/**
 * Temporary files for received file parts, and the log text of messages.
 */
public final class MessageUtils {

    static final File TEMP_FOLDER = new File("userdata", "temp");

    private MessageUtils() {
    }

    /**
     * A new, empty temporary file for the content of a received file part.
     */
    public static File createTemporaryFileForFilePart() throws IOException {
        TEMP_FOLDER.mkdirs();
        File file = new File(TEMP_FOLDER, "socket-" + UUID.randomUUID() + ".tmp");
        if (!file.createNewFile()) {
            throw new IOException("Cannot create " + file.getAbsolutePath());
        }
        return file;
    }

    /**
     * What a message holds, for the log.
     */
    @Getter
    public static class LogEntry {
        private final long dataLength;
        private final String text;

        public LogEntry(long dataLength, String text) {
            this.dataLength = dataLength;
            this.text = text;
        }
    }

    /**
     * The total length of the parts and their text: JSON and error parts as they are, files by
     * name.
     */
    public static LogEntry toLogEntry(List<OutgoingPart> parts, SocketCallLogger logger) {
        long length = 0;
        StringBuilder text = new StringBuilder();
        if (parts != null) {
            for (OutgoingPart part : parts) {
                length += part.getDataLength();
                if (part instanceof OutgoingFile) {
                    text.append("<file ").append(((OutgoingFile) part).getFile().getName()).append('>');
                } else if (part instanceof OutgoingBytes && part.getBlockType() != IncomingObject.BLOCK_TYPE.FILE_DATA) {
                    text.append(new String(((OutgoingBytes) part).getData(), StandardCharsets.UTF_8));
                }
            }
        }
        return new LogEntry(length, text.toString());
    }
}
