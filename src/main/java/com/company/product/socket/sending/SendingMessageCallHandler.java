package com.company.product.socket.sending;

import com.company.product.socket.ProxyModule;
import com.company.product.socket.utils.IncomingMessageUtils;
import com.company.product.socket.utils.OutgoingMessageUtils;
import com.company.product.socket.utils.SocketUtils;
import com.company.product.socket.sending.dto.outgoing.OutgoingMessage;

import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

/**
 * Sends one remote call on the MSP link and waits for its answer. The answer (the result, a
 * file, a failure) is ready when {@link #isResponseReady()} turns true; waiters wait on
 * {@link #getWAIT_LOCK()}.
 */
public abstract class SendingMessageCallHandler extends Thread {

    private final Object WAIT_LOCK = new Object();
    private final Object requestData;
    private final Class<?> returnedClass;
    private final String actionMethod;
    private final int timeout;

    private volatile boolean responseReady;
    private volatile Object response;
    private volatile String responseCustomFileName;

    /**
     * @param timeout the longest wait for the answer, in ms
     */
    protected SendingMessageCallHandler(Object requestData, Class<?> returnedClass, String actionMethod, int timeout) {
        this.requestData = requestData;
        this.returnedClass = returnedClass;
        this.actionMethod = actionMethod;
        this.timeout = timeout;
        setDaemon(true);
    }

    protected SendingMessageCallHandler(Object requestData, Class<?> returnedClass, int timeout) {
        this(requestData, returnedClass, null, timeout);
    }

    protected abstract <P extends ProxyModule> P getProxyModule();

    protected abstract void logException(Throwable throwable);

    protected abstract void logRequestDuration(long threadId, long requestDuration, String actionMethod);

    protected abstract ObjectOutputStream getOut();

    protected abstract void logOutgoingMessage(byte[] bytes, String messageId);

    public Object getWAIT_LOCK() {
        return WAIT_LOCK;
    }

    public boolean isResponseReady() {
        return responseReady;
    }

    public Object getResponse() {
        return response;
    }

    public String getResponseCustomFileName() {
        return responseCustomFileName;
    }

    /**
     * Completes the call with the value (a Throwable for a failure); only the first answer counts.
     */
    protected void answer(Object value, String fileName) {
        synchronized (WAIT_LOCK) {
            if (responseReady) {
                return;
            }
            response = value;
            responseCustomFileName = fileName;
            responseReady = true;
            WAIT_LOCK.notifyAll();
        }
    }

    @Override
    public void run() {
        long start = System.currentTimeMillis();
        String messageId = UUID.randomUUID().toString();
        ProxyModule proxyModule = getProxyModule();
        try {
            OutgoingMessage message = new OutgoingMessage()
                .setMessageId(messageId)
                .setTargetStream(getOut())
                .setParts(OutgoingMessageUtils.toOutgoingParts(requestData, false, false, null, proxyModule.getLogger()))
                .setOnMessageWriteFinished(written -> {
                    if (!written) {
                        answer(new IllegalStateException("The call " + actionMethod + " could not be sent"), null);
                    }
                });
            logOutgoingMessage(SocketUtils.getSharedGsonInstance().toJson(requestData).getBytes(StandardCharsets.UTF_8), messageId);
            proxyModule.putMessageToOutgoingQueue(incoming -> {
                try {
                    IncomingMessageUtils.MessageWrapper wrapper = IncomingMessageUtils.fromIncomingParts(incoming.getParts(), returnedClass,
                        proxyModule.getLogger());
                    answer(wrapper.getMessage(), wrapper.getResponseCustomFileName());
                } catch (Throwable t) {
                    answer(t, null);
                }
            }, message);

            synchronized (WAIT_LOCK) {
                long deadline = start + timeout;
                while (!responseReady) {
                    long remaining = deadline - System.currentTimeMillis();
                    if (timeout > 0 && remaining <= 0) {
                        proxyModule.forgetResponseHandler(messageId);
                        answer(new TimeoutException("No answer to " + actionMethod + " within " + timeout + " ms"), null);
                        break;
                    }
                    WAIT_LOCK.wait(timeout > 0 ? remaining : 0);
                }
            }
        } catch (InterruptedException e) {
            proxyModule.forgetResponseHandler(messageId);
            answer(e, null);
        } catch (Throwable t) {
            logException(t);
            answer(t, null);
        } finally {
            logRequestDuration(getId(), System.currentTimeMillis() - start, actionMethod);
        }
    }
}
