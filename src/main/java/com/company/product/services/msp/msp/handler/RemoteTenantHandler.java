/*
 * Handles one TLS connection from a remote tenant by filling in the hooks of
 * ReceivingDataFromSocketHandler. It sends no authentication data, and passes both exceptions and
 * retries to the MspProxyModule's connection-failure handling, with true for an exception and
 * false for a retry. The tenant uuid is volatile, so a value set on one thread is visible when
 * another thread logs the disconnect.
 */
package com.company.product.services.msp.msp.handler;

import com.company.product.services.msp.msp.socket.MspProxyModule;
import com.company.product.socket.ProxyModule;
import com.company.product.socket.handler.ReceivingDataFromSocketHandler;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

public class RemoteTenantHandler extends ReceivingDataFromSocketHandler {
    private volatile String tenantUuid;

    public RemoteTenantHandler(String connectionIdentifier, SSLSocket clientSocket, ProxyModule proxyModule) {
        super(connectionIdentifier, clientSocket, proxyModule);
    }

    protected void sendAuthenticationDataIfNeeded() throws Exception {
    }

    protected void processException(Throwable t) {
        ((MspProxyModule) getProxyModule()).handleConnectionFailure(this, true);
    }

    protected void logDuration(long duration) {
        // Falls back to the peer host when no tenant uuid has been set yet, so a connection that
        // closes before identification still names its source.
        getProxyModule().getLogger().info("services.msp.disconnect.to.st", new Object[]{this.tenantUuid == null ? this.getPeerHost() : this.tenantUuid, this.getPeerHost(), this.getName(), duration});
    }

    public boolean isConnected() {
        SSLSocket clientSocket = this.getClientSocket();
        // A socket that connected earlier but has since been closed counts as disconnected, as
        // does a missing socket.
        return clientSocket != null && clientSocket.isConnected() && !clientSocket.isClosed();
    }

    protected void processRetryConnection(Throwable throwable) {
        ((MspProxyModule) getProxyModule()).handleConnectionFailure(this, false);
    }

    protected void logConnectionInfo(SSLSocket socket, String connectionIdentifier) {
        if (socket != null) {
            SSLSession session = socket.getSession();
            this.getProxyModule().getLogger().info("services.msp.remote.tenant.connect.info", new Object[]{session.getProtocol(), session.getCipherSuite(), connectionIdentifier, String.valueOf(socket)});
        }

    }

    protected void logThreadInfo(String connectionIdentifier, String name) {
        this.getProxyModule().getLogger().info("services.msp.thread.info", new Object[]{connectionIdentifier, name});
    }

    public String getTenantUuid() {
        return this.tenantUuid;
    }

    public void setTenantUuid(String tenantUuid) {
        this.tenantUuid = tenantUuid;
    }
}
