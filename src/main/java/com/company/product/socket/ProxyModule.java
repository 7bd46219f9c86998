package com.company.product.socket;

import com.company.product.services.i18n.Lang;
import com.company.product.socket.dto.ProcessIncomingMessageRequest;
import com.company.product.socket.handler.ReceivingDataFromSocketHandler;
import com.company.product.socket.log.SocketCallLogger;
import com.company.product.socket.sending.MessageResponseHandler;
import com.company.product.socket.sending.dto.incoming.IncomingObject;
import com.company.product.socket.sending.dto.incoming.IncomingPart;
import com.company.product.socket.sending.dto.outgoing.OutgoingFile;
import com.company.product.socket.sending.dto.outgoing.OutgoingMessage;
import com.company.product.socket.sending.dto.outgoing.OutgoingPart;
import com.company.product.socket.utils.MessagePartBlockUtils;

import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * One end of the link between an MSP and its tenants. Messages to send are queued and written by
 * one sending thread, each as a {@link Frame} of its id and parts on the connection's object
 * stream. Received frames that answer a message sent with a response handler go to that handler;
 * all others go to {@link #processIncomingMessage}.
 */
public abstract class ProxyModule {

    /**
     * A message as it travels on the link.
     */
    public static class Frame implements Serializable {
        private static final long serialVersionUID = 1L;

        private final String messageId;
        private final ArrayList<IncomingPart> parts;

        public Frame(String messageId, ArrayList<IncomingPart> parts) {
            this.messageId = messageId;
            this.parts = parts;
        }

        public String getMessageId() {
            return messageId;
        }

        public List<IncomingPart> getParts() {
            return parts;
        }
    }

    private static final class Pending {
        private final MessageResponseHandler handler;
        private final OutgoingMessage message;

        private Pending(MessageResponseHandler handler, OutgoingMessage message) {
            this.handler = handler;
            this.message = message;
        }
    }

    protected volatile boolean debugMode;
    protected volatile boolean logApiRequestsInDebugMode;

    private volatile SocketCallLogger logger;
    private final BlockingQueue<Pending> outgoing = new LinkedBlockingQueue<>();
    private final Map<String, MessageResponseHandler> responseHandlers = new ConcurrentHashMap<>();
    private Thread sendingThread;

    protected abstract void logIncomingMessage(String messageId, String message, long messageLength);

    protected abstract void processIncomingMessage(ProcessIncomingMessageRequest request);

    public SocketCallLogger getLogger() {
        return logger;
    }

    public void setLogger(SocketCallLogger logger) {
        this.logger = logger;
    }

    public void setDebugMode(boolean debugMode, boolean logApiRequestsInDebugMode) {
        this.debugMode = debugMode;
        this.logApiRequestsInDebugMode = logApiRequestsInDebugMode;
    }

    /**
     * Starts the sending thread, named by the message key; a second call does nothing.
     */
    protected synchronized void setupThread(String threadNameKey) {
        if (sendingThread != null) {
            return;
        }
        sendingThread = new Thread(this::sendLoop, Lang.get(threadNameKey));
        sendingThread.setDaemon(true);
        sendingThread.start();
    }

    /**
     * Queues the message; the handler, when given, receives the response with the same id.
     */
    public void putMessageToOutgoingQueue(MessageResponseHandler handler, OutgoingMessage message) {
        if (handler != null) {
            responseHandlers.put(message.getMessageId(), handler);
        }
        outgoing.add(new Pending(handler, message));
    }

    /**
     * Stops waiting for the response to the message.
     */
    public void forgetResponseHandler(String messageId) {
        responseHandlers.remove(messageId);
    }

    /**
     * Drops the queued messages bound for the stream of a connection that goes away: they are
     * reported as not written, their files are closed and no response is awaited for them.
     */
    protected void cleanupPartition(ObjectOutputStream out) {
        if (out == null) {
            return;
        }
        List<Pending> dropped = new ArrayList<>();
        for (Pending pending : outgoing) {
            if (pending.message.getTargetStream() == out && outgoing.remove(pending)) {
                dropped.add(pending);
            }
        }
        for (Pending pending : dropped) {
            responseHandlers.remove(pending.message.getMessageId());
            closeFiles(pending.message);
            if (pending.message.getOnMessageWriteFinished() != null) {
                try {
                    pending.message.getOnMessageWriteFinished().accept(false);
                } catch (Throwable t) {
                    logger.errorException(t);
                }
            }
        }
    }

    private void sendLoop() {
        while (!Thread.currentThread().isInterrupted()) {
            Pending pending;
            try {
                pending = outgoing.take();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            boolean written = false;
            try {
                write(pending.message);
                written = true;
            } catch (Throwable t) {
                if (pending.handler != null) {
                    responseHandlers.remove(pending.message.getMessageId());
                }
                logger.errorException(t);
            } finally {
                closeFiles(pending.message);
                if (pending.message.getOnMessageWriteFinished() != null) {
                    try {
                        pending.message.getOnMessageWriteFinished().accept(written);
                    } catch (Throwable t) {
                        logger.errorException(t);
                    }
                }
            }
        }
    }

    private void write(OutgoingMessage message) throws Exception {
        ObjectOutputStream out = message.getTargetStream();
        if (out == null) {
            throw new IllegalStateException("No connection to send message " + message.getMessageId());
        }
        ArrayList<IncomingPart> parts = new ArrayList<>();
        for (OutgoingPart part : message.getParts()) {
            parts.add(new IncomingPart(parts.size(), part.getBlockType(), part.toBlocks()));
        }
        synchronized (out) {
            out.writeObject(new Frame(message.getMessageId(), parts));
            out.flush();
            out.reset();
        }
    }

    private static void closeFiles(OutgoingMessage message) {
        if (message.getParts() != null) {
            for (OutgoingPart part : message.getParts()) {
                if (part instanceof OutgoingFile) {
                    ((OutgoingFile) part).close();
                }
            }
        }
    }

    /**
     * Called by a connection's reading thread for each frame it receives.
     */
    public void receive(ReceivingDataFromSocketHandler source, Frame frame) {
        ProcessIncomingMessageRequest request = new ProcessIncomingMessageRequest(frame.getMessageId(), source.getConnectionIdentifier(),
            source.getPeerHost(), frame.getParts());
        if (debugMode && logApiRequestsInDebugMode) {
            long length = 0;
            StringBuilder text = new StringBuilder();
            for (IncomingPart part : frame.getParts()) {
                byte[] data = MessagePartBlockUtils.fromBlocks(part.getData());
                length += data.length;
                if (part.getBlockType() != IncomingObject.BLOCK_TYPE.FILE_DATA) {
                    text.append(new String(data, StandardCharsets.UTF_8));
                }
            }
            logIncomingMessage(frame.getMessageId(), text.toString(), length);
        }
        MessageResponseHandler handler = responseHandlers.remove(frame.getMessageId());
        if (handler != null) {
            handler.handle(request);
        } else {
            processIncomingMessage(request);
        }
    }
}
