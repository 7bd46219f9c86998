/*
 * Receives data over the standalone side's TLS socket to the MSP host and supplies the hooks of
 * the base socket handler. Authentication, disconnect alarms and license bookkeeping are delegated
 * to the proxy module, which must be a StandaloneProxyModule because those hooks cast it. The MSP
 * host name is used only to report which host dropped the connection.
 */
package com.company.product.services.msp.standalone.handler;

import com.company.product.services.msp.standalone.socket.StandaloneProxyModule;
import com.company.product.socket.ProxyModule;
import com.company.product.socket.handler.ReceivingDataFromSocketHandler;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

public class STHandler extends ReceivingDataFromSocketHandler {
    private String mspHost;

    public STHandler(String connectionIdentifier, SSLSocket clientSocket, ProxyModule proxyModule, String mspHost) {
        super(connectionIdentifier, clientSocket, proxyModule);

        this.mspHost = mspHost;
    }

    @Override
    public String getUserSessionId() {
        // The connection identifier also serves as the user session id.
        return getConnectionIdentifier();
    }

    @Override
    protected void sendAuthenticationDataIfNeeded() throws Exception {
        ((StandaloneProxyModule) getProxyModule()).sendAuthenticationData();
    }

    @Override
    protected void processException(Throwable t) {
        // Every processing exception is reported as a disconnect by the MSP host.
        getMSPService().alarmConnectionDisconnectedByMSP(mspHost);
    }

    @Override
    protected void logDuration(long duration) {
        // License state is updated before the disconnect and its duration are logged.
        getMSPService().markMspAllocatedLicenseDisconnectedIfConnectionClosed(this);
        getProxyModule().getLogger().info("services.st.disconnect.from.msp", new Object[] {getName(), duration});
    }

    @Override
    public boolean isConnected() {
        SSLSocket clientSocket = getClientSocket();
        // Connected only while a socket exists, has connected and is not yet closed.
        return clientSocket != null && clientSocket.isConnected() && !clientSocket.isClosed();
    }

    @Override
    protected void processRetryConnection(Throwable throwable) {
        // Retries only log the throwable's text.
        getMSPService().getLogger().info(throwable.toString(), new Object[0]);
    }

    @Override
    protected void logConnectionInfo(SSLSocket socket, String connectionIdentifier) {
        // Logs the negotiated TLS protocol and cipher suite; nothing is logged without a socket.
        if (socket != null) {
            SSLSession session = socket.getSession();
            getProxyModule().getLogger().info("services.st.connect.info", new Object[] {session.getProtocol(), session.getCipherSuite(), connectionIdentifier, String.valueOf(socket)});
        }
    }

    @Override
    protected void logThreadInfo(String connectionIdentifier, String name) {
        getProxyModule().getLogger().info("services.st.thread.info", new Object[] {connectionIdentifier, name});
    }

    private StandaloneProxyModule getMSPService() {
        return (StandaloneProxyModule) getProxyModule();
    }

}
