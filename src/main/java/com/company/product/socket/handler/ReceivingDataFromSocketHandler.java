package com.company.product.socket.handler;

import com.company.product.socket.ProxyModule;
import com.company.product.socket.utils.SocketUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

import javax.net.ssl.SSLSocket;

import org.joda.time.DateTime;

/**
 * The reading thread of one connection of the MSP link: it reads frames from the socket and hands
 * them to the proxy module until the connection ends. The connection's output stream is made by
 * {@link #initialize()}.
 */
public abstract class ReceivingDataFromSocketHandler extends Thread {

    private final String connectionIdentifier;
    private final SSLSocket clientSocket;
    private final ProxyModule proxyModule;
    private final DateTime created = DateTime.now();
    private volatile ObjectOutputStream out;
    private volatile boolean terminated;

    protected ReceivingDataFromSocketHandler(String connectionIdentifier, SSLSocket clientSocket, ProxyModule proxyModule) {
        this.connectionIdentifier = connectionIdentifier;
        this.clientSocket = clientSocket;
        this.proxyModule = proxyModule;
        setDaemon(true);
    }

    protected abstract void sendAuthenticationDataIfNeeded() throws Exception;

    /**
     * The connection failed or the other side closed it.
     */
    protected abstract void processException(Throwable t);

    protected abstract void logDuration(long duration);

    public abstract boolean isConnected();

    /**
     * The connection cannot be used (the link's data could not be read); the owner may connect
     * again.
     */
    protected abstract void processRetryConnection(Throwable throwable);

    protected abstract void logConnectionInfo(SSLSocket socket, String connectionIdentifier);

    protected abstract void logThreadInfo(String connectionIdentifier, String name);

    /**
     * Opens the output stream of the connection; done before the thread starts.
     */
    public void initialize() throws IOException {
        out = new ObjectOutputStream(clientSocket.getOutputStream());
        out.flush();
    }

    public String getConnectionIdentifier() {
        return connectionIdentifier;
    }

    public SSLSocket getClientSocket() {
        return clientSocket;
    }

    protected ProxyModule getProxyModule() {
        return proxyModule;
    }

    public ObjectOutputStream getOut() {
        return out;
    }

    public DateTime getCreated() {
        return created;
    }

    public String getPeerHost() {
        return clientSocket == null || clientSocket.getInetAddress() == null ? null : clientSocket.getInetAddress().getHostAddress();
    }

    /**
     * The session the connection belongs to; connections without sessions have none.
     */
    public String getUserSessionId() {
        return null;
    }

    /**
     * Ends the connection: the socket is closed and the reading thread stops.
     */
    public void terminateConnection() {
        terminated = true;
        closeSocketConnection();
        interrupt();
    }

    public void closeSocketConnection() {
        try {
            if (clientSocket != null) {
                clientSocket.close();
            }
        } catch (IOException e) {
            proxyModule.getLogger().errorException(e);
        }
    }

    @Override
    public void run() {
        long start = System.currentTimeMillis();
        try {
            logConnectionInfo(clientSocket, connectionIdentifier);
            logThreadInfo(connectionIdentifier, getName());
            sendAuthenticationDataIfNeeded();
            ObjectInputStream in = createFilteredInputStream(clientSocket.getInputStream());
            while (!terminated && !isInterrupted()) {
                Object received = in.readObject();
                if (received instanceof ProxyModule.Frame) {
                    proxyModule.receive(this, (ProxyModule.Frame) received);
                }
            }
        } catch (ClassNotFoundException | ClassCastException e) {
            if (!terminated) {
                processRetryConnection(e);
            }
        } catch (Throwable t) {
            if (!terminated) {
                if (!SocketUtils.isSocketClosed(t)) {
                    proxyModule.getLogger().errorException(t);
                }
                processException(t);
            }
        } finally {
            closeSocketConnection();
            logDuration(System.currentTimeMillis() - start);
        }
    }

    private static ObjectInputStream createFilteredInputStream(InputStream stream) throws IOException {
        return new ObjectInputStream(stream) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!isAllowedClass(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "class not allowed on the link");
                }
                return super.resolveClass(desc);
            }
        };
    }

    private static boolean isAllowedClass(String name) {
        String element = name;
        boolean array = false;
        while (element.startsWith("[")) {
            element = element.substring(1);
            array = true;
        }
        if (array) {
            if (element.length() == 1) {
                return true;
            }
            if (element.startsWith("L") && element.endsWith(";")) {
                element = element.substring(1, element.length() - 1);
            }
        }
        if (element.startsWith("java.lang.")) {
            return element.indexOf('.', "java.lang.".length()) < 0;
        }
        return element.startsWith("com.company.product.")
                || element.startsWith("java.util.")
                || element.startsWith("java.math.")
                || element.startsWith("java.time.")
                || element.startsWith("org.joda.time.");
    }
}
