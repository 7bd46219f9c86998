/*
 * Sends one RemoteCall to a remote tenant and waits for its answer through
 * SendingMessageCallHandler, adding tenant-specific output, logging and cleanup. The output stream
 * is the one given to bindTargetStream if that was called, otherwise it is looked up from the
 * MspProxyModule by tenant uuid on each call. When run ends, normally or by exception, the handler
 * removes itself from the module's pending senders for its tenant. Debug logging of outgoing bytes
 * is switched for all instances at once through static flags.
 */
package com.company.product.services.msp.msp.handler;

import com.company.product.services.i18n.Lang;
import com.company.product.services.msp.msp.socket.MspProxyModule;
import com.company.product.services.msp.shared.socket.dto.RemoteCall;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;
import com.company.product.socket.ProxyModule;
import com.company.product.socket.sending.SendingMessageCallHandler;

import java.io.ObjectOutputStream;

public class SendingRequestToRemoteTenantHandler extends SendingMessageCallHandler {
    private static final int MAX_REQUEST_DURATION;
    private final Alerter alerterSocketRequest;
    private ProxyModule proxyModule;
    private String tenantUuid;
    private ObjectOutputStream targetStream;
    /**
     * This is a separate flag, so binding a null stream still counts as bound and stops the lookup
     * by tenant uuid.
     */
    private boolean targetStreamBound;
    private static volatile boolean debugMode;
    private static volatile boolean logApiRequestsInDebugMode;

    public SendingRequestToRemoteTenantHandler(String tenantUuid, ProxyModule proxyModule, RemoteCall requestData, Class returnedClass, String actionMethod, int timeout, Alerter alerterSocketRequest) {
        super(requestData, returnedClass, actionMethod, timeout);
        this.proxyModule = proxyModule;
        this.tenantUuid = tenantUuid;
        this.alerterSocketRequest = alerterSocketRequest;
    }

    public SendingRequestToRemoteTenantHandler(String tenantUuid, ProxyModule proxyModule, RemoteCall requestData, Class returnedClass, int timeout, Alerter alerterSocketRequest) {
        super(requestData, returnedClass, timeout);
        this.proxyModule = proxyModule;
        this.tenantUuid = tenantUuid;
        this.alerterSocketRequest = alerterSocketRequest;
    }

    public String getTenantUuid() {
        return this.tenantUuid;
    }

    public void bindTargetStream(ObjectOutputStream targetStream) {
        this.targetStream = targetStream;
        this.targetStreamBound = true;
    }

    /**
     * Ends the call with the error, e.g. when the tenant's connection is lost, so that the caller
     * waiting for the answer is released at once.
     */
    public void abortWithError(Throwable cause) {
        answer(cause, null);
    }

    public void run() {
        try {
            super.run();
        } finally {
            // This has its own try so that a failure while unregistering neither replaces an
            // exception thrown by super.run nor escapes the thread.
            try {
                ((MspProxyModule) this.proxyModule).unregisterPendingSender(this.tenantUuid, this);
            } catch (Throwable ignored) {
                // unregistering is best effort
            }

        }

    }

    protected <P extends ProxyModule> P getProxyModule() {
        return (P) this.proxyModule;
    }

    protected void logException(Throwable throwable) {
        this.proxyModule.getLogger().errorException(throwable);
    }

    protected void logRequestDuration(long threadId, long requestDuration, String actionMethod) {
        // A duration exactly equal to the threshold also counts as long.
        if (requestDuration >= (long) MAX_REQUEST_DURATION) {
            this.proxyModule.getLogger().warn("services.msp.router.long.request", new Object[]{requestDuration, actionMethod, threadId});
        }

    }

    protected ObjectOutputStream getOut() {
        return this.targetStreamBound ? this.targetStream : ((MspProxyModule) this.proxyModule).getOut(this.tenantUuid);
    }

    protected void logOutgoingMessage(byte[] bytes, String messageId) {
        if (debugMode && logApiRequestsInDebugMode) {
            // A null array logs length 0 and the text <empty>. Otherwise the bytes are decoded
            // with the platform default charset and appended in full.
            this.alerterSocketRequest.info(Lang.get("services.msp.outgoing.to.st", new Object[]{bytes == null ? "0" : bytes.length, messageId}) + (bytes == null ? "<empty>" : new String(bytes)));
        }

    }

    /**
     * Outgoing messages are logged only when both flags are true. Both are static and volatile, so
     * one call affects every handler on every thread.
     */
    public static void setDebugMode(boolean debug, boolean isSocketRequestLogMode) {
        debugMode = debug;
        logApiRequestsInDebugMode = isSocketRequestLogMode;
    }

    static {
        // The char literals widen to int. Production mode gets the first and any other mode gets
        // the second, decided once when the class loads.
        MAX_REQUEST_DURATION = VersionService.isProductionMode() ? '\u4e20' : '\u1388';
        debugMode = false;
        logApiRequestsInDebugMode = false;
    }
}
