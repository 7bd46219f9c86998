package com.company.product.socket.utils;

import com.company.product.socket.log.SocketCallLogger;
import com.company.product.socket.sending.dto.ErrorRuntimeObject;
import com.company.product.socket.sending.dto.incoming.IncomingObject;
import com.company.product.socket.sending.dto.incoming.IncomingPart;

import java.io.File;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * Reads a received message: a JSON part as the expected type (or, when it does not fit, an
 * {@link ErrorRuntimeObject}), an error part as an exception, file parts as temporary files.
 */
public final class IncomingMessageUtils {

    private IncomingMessageUtils() {
    }

    /**
     * The object a message carries, and the name a file was sent under.
     */
    @Getter
    public static class MessageWrapper {
        private final Object message;
        private final String responseCustomFileName;

        public MessageWrapper(Object message, String responseCustomFileName) {
            this.message = message;
            this.responseCustomFileName = responseCustomFileName;
        }
    }

    public static MessageWrapper fromIncomingParts(List<? extends IncomingPart> parts, Type expectedType, SocketCallLogger logger) throws Exception {
        String fileName = null;
        List<File> files = new ArrayList<>();
        Object message = null;
        for (IncomingPart part : parts) {
            byte[] data = MessagePartBlockUtils.fromBlocks(part.getData());
            switch (part.getBlockType()) {
                case JSON:
                    String text = new String(data, StandardCharsets.UTF_8);
                    try {
                        message = expectedType == null || expectedType == void.class || expectedType == Void.class
                            ? null : SocketUtils.getSharedGsonInstance().fromJson(text, expectedType);
                    } catch (RuntimeException e) {
                        logger.errorException(e);
                        message = new ErrorRuntimeObject(e, text);
                    }
                    break;
                case ERROR:
                    message = new Exception(new String(data, StandardCharsets.UTF_8));
                    break;
                case FILE_INFO:
                    fileName = new String(data, StandardCharsets.UTF_8);
                    break;
                case FILE_DATA:
                    File file = MessageUtils.createTemporaryFileForFilePart();
                    Files.write(file.toPath(), data);
                    files.add(file);
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported part type: " + part.getBlockType());
            }
        }
        if (!files.isEmpty()) {
            message = files.size() == 1 ? files.get(0) : files.toArray(new File[0]);
        }
        return new MessageWrapper(message, fileName);
    }
}
