package com.company.product.socket.utils;

import com.company.product.socket.log.SocketCallLogger;
import com.company.product.socket.sending.dto.incoming.IncomingObject;
import com.company.product.socket.sending.dto.outgoing.OutgoingBytes;
import com.company.product.socket.sending.dto.outgoing.OutgoingFile;
import com.company.product.socket.sending.dto.outgoing.OutgoingPart;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Turns an object to send into message parts: a failure into an error part, a file into its name
 * and content, anything else into JSON.
 */
public final class OutgoingMessageUtils {

    private OutgoingMessageUtils() {
    }

    /**
     * @param deleteFile        a file sent is deleted once sent
     * @param multipartResponse the answer may carry files in several parts; with it, a file array
     *                          is sent file by file
     * @param customFileName    the name a file is sent under, or null for its own
     */
    public static List<OutgoingPart> toOutgoingParts(Object response, boolean deleteFile, boolean multipartResponse, String customFileName,
                                                     SocketCallLogger logger) {
        List<OutgoingPart> parts = new ArrayList<>();
        if (response instanceof Throwable) {
            Throwable t = (Throwable) response;
            String message = t.getMessage() != null ? t.getMessage() : t.getClass().getName();
            parts.add(new OutgoingBytes(IncomingObject.BLOCK_TYPE.ERROR, message.getBytes(StandardCharsets.UTF_8)));
        } else if (response instanceof File) {
            addFile(parts, (File) response, deleteFile, customFileName);
        } else if (response instanceof File[] && multipartResponse) {
            for (File file : (File[]) response) {
                addFile(parts, file, deleteFile, null);
            }
        } else {
            String json = SocketUtils.getSharedGsonInstance().toJson(response);
            parts.add(new OutgoingBytes(IncomingObject.BLOCK_TYPE.JSON, json.getBytes(StandardCharsets.UTF_8)));
        }
        return parts;
    }

    private static void addFile(List<OutgoingPart> parts, File file, boolean deleteFile, String customFileName) {
        String name = StringUtils.defaultIfEmpty(customFileName, file.getName());
        parts.add(new OutgoingBytes(IncomingObject.BLOCK_TYPE.FILE_INFO, name.getBytes(StandardCharsets.UTF_8)));
        parts.add(new OutgoingFile(file, deleteFile));
    }
}
