// Stand-in for the maker's own Direct Connect proxy library (com.nakivo.proxy), which no package registry serves.
package com.nakivo.proxy.active.server;

import com.company.product.services.util.logging.core.LoggerWrapper;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;
import com.nakivo.proxy.active.client.ActiveProxyClient;
import com.nakivo.proxy.active.client.callback.DisconnectedCallback;
import com.nakivo.proxy.active.client.callback.LoginCallback;
import com.nakivo.proxy.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The director's end of active Direct Connect: a TLS listener to which transporters behind NAT
 * connect out. A transporter opens its control connection with a login (command
 * {@value #CMD_LOGIN}, its id and, as "key=value" lines, tid, passCode, internalIp, internalPort,
 * port and transporterVersion); the director then drives it through {@link ActiveProxyClient}.
 * <p>
 * Each logged-in transporter gets a relay port on the loopback interface. A connection made to it
 * is relayed to the transporter: the director sends {@value #CMD_NEW_SOCKET} with a request id on
 * the control connection, the transporter opens a new connection whose first message is
 * {@value #CMD_NEW_SOCKET} with that id, and from then on the bytes of the two connections are
 * copied both ways.
 */
public class ActiveProxyServerSocket {
    /** Transporter to director: login on a new control connection. */
    public static final int CMD_LOGIN = 144;
    /** Director to transporter: open a data connection for the request id; transporter to director: the first message of that connection. */
    public static final int CMD_NEW_SOCKET = 147;
    /** A client silent for longer than this is dropped at the next keep-alive. */
    private static final long CLIENT_SILENCE_LIMIT_MS = 5 * 60 * 1000;
    /** How long a new connection may take to send its first message. */
    private static final int LOGIN_TIMEOUT_MS = 30 * 1000;
    /** How long a relayed connection waits for the transporter's data connection. */
    private static final long DATA_CONNECTION_TIMEOUT_MS = 30 * 1000;

    /** Logged-in transporters by client id, shared by the listener of the process. */
    private static final Map<String, ActiveProxyClient> CLIENTS = new ConcurrentHashMap<>();
    /** Relayed connections waiting for the transporter's data connection, by request id. */
    private static final Map<String, Socket> PENDING_RELAYS = new ConcurrentHashMap<>();
    private static volatile boolean debugMode;

    private final ServerSocket serverSocket;
    private final Logger logger;
    private final LoginCallback loginCallback;
    private final DisconnectedCallback disconnectedCallback;
    private volatile boolean stopped;

    private ActiveProxyServerSocket(ServerSocket serverSocket, Logger logger, LoginCallback loginCallback,
                                    DisconnectedCallback disconnectedCallback) {
        this.serverSocket = serverSocket;
        this.logger = logger;
        this.loginCallback = loginCallback;
        this.disconnectedCallback = disconnectedCallback;
    }

    /**
     * Opens the listener on the port and starts accepting transporters.
     *
     * @param protocol the TLS protocol, e.g. "TLSv1.2"
     * @param loggerWrapper where to log, or null for the library's own logger
     */
    public static ActiveProxyServerSocket start(int port, String protocol, KeyManagerFactory kmf, TrustManagerFactory tmf,
                                                LoggerWrapper loggerWrapper, boolean debug, LoginCallback loginCallback,
                                                DisconnectedCallback disconnectedCallback) throws Exception {
        setDebugMode(debug);
        SSLContext sslContext = SSLContext.getInstance(protocol);
        sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        SSLServerSocket serverSocket = (SSLServerSocket) sslContext.getServerSocketFactory().createServerSocket(port);
        serverSocket.setEnabledProtocols(new String[]{protocol});
        Logger logger = loggerWrapper != null ? loggerWrapper.getLogger() : LoggerFactory.getLogger(ActiveProxyServerSocket.class);
        ActiveProxyServerSocket server = new ActiveProxyServerSocket(serverSocket, logger, loginCallback, disconnectedCallback);
        Thread acceptor = new Thread(server::acceptLoop, "active-proxy-listener-" + port);
        acceptor.setDaemon(true);
        acceptor.start();
        logger.info("Active proxy listening on port {}", port);
        return server;
    }

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    /**
     * The logged-in transporter with the id, or null.
     */
    public static ActiveProxyClient getClient(String clientId) {
        return clientId == null ? null : CLIENTS.get(clientId);
    }

    /**
     * Closes the listener and the connections of all transporters.
     */
    public void stopServer() {
        stopped = true;
        try {
            serverSocket.close();
        } catch (IOException e) {
            logger.warn("Closing the active proxy listener failed: {}", e.getMessage());
        }
        for (ActiveProxyClient client : CLIENTS.values()) {
            client.lost();
        }
    }

    /**
     * Closes the connections of the transporters of one tenant.
     */
    public void stopClient(String tid) {
        for (ActiveProxyClient client : CLIENTS.values()) {
            if (tid.equals(client.getTid())) {
                client.lost();
            }
        }
    }

    /**
     * Sends a keep-alive to every transporter and closes the connections of those that stayed
     * silent too long; in debug mode, logs how many are connected.
     */
    public void keepConnectionAliveAndStatistics() {
        long now = System.currentTimeMillis();
        int alive = 0;
        for (ActiveProxyClient client : CLIENTS.values()) {
            if (client.isDisconnected()) {
                continue;
            }
            if (now - client.getLastSeenMillis() > CLIENT_SILENCE_LIMIT_MS) {
                logger.info("{}: {} silent for {} ms", Utils.CONNECTION_TIMED_OUT, client.getClientId(), now - client.getLastSeenMillis());
                client.lost();
                continue;
            }
            try {
                client.ping();
                alive++;
            } catch (IOException e) {
                client.lost();
            }
        }
        if (debugMode) {
            logger.info("Active proxy: {} transporters connected, {} known", alive, CLIENTS.size());
        }
    }

    private void acceptLoop() {
        while (!stopped) {
            Socket socket;
            try {
                socket = serverSocket.accept();
            } catch (SocketException e) {
                // closed by stopServer
                return;
            } catch (IOException e) {
                logger.warn("Active proxy accept failed: {}", e.getMessage());
                continue;
            }
            Thread reader = new Thread(() -> serve(socket), "active-proxy-" + socket.getRemoteSocketAddress());
            reader.setDaemon(true);
            reader.start();
        }
    }

    /**
     * Reads the first message of a connection, then, for a login, the transporter's answers until
     * the connection ends.
     */
    private void serve(Socket socket) {
        ActiveProxyClient client = null;
        try {
            socket.setSoTimeout(LOGIN_TIMEOUT_MS);
            InputStream in = socket.getInputStream();
            PrimaryProtocol.Request first = Utils.readRequest(in);
            if (first.getCommand() == CMD_NEW_SOCKET) {
                Socket local = PENDING_RELAYS.remove(first.getId());
                if (local == null) {
                    logger.info("Active proxy: refused data connection from {} for unknown request {}",
                            socket.getRemoteSocketAddress(), first.getId());
                    socket.close();
                } else {
                    socket.setSoTimeout(0);
                    relay(local, socket);
                }
                return;
            }
            if (first.getCommand() != CMD_LOGIN || first.getId().isEmpty()) {
                logger.info("Active proxy: refused connection from {} with command {} for {}",
                        socket.getRemoteSocketAddress(), first.getCommand(), first.getId());
                socket.close();
                return;
            }
            socket.setSoTimeout(0);
            String clientId = first.getId();
            ActiveProxyClient created = new ActiveProxyClient(clientId, parseLogin(first.getPayload().toString(StandardCharsets.UTF_8)),
                    socket);
            client = created;
            ActiveProxyClient previous = CLIENTS.put(clientId, created);
            if (previous != null && previous != created) {
                previous.lost();
            }
            startRelayListener(created);
            if (debugMode) {
                logger.info("Active proxy: login of {} from {}, relay port {}", clientId, created.getHostname(), created.getRelayPort());
            }
            loginCallback.onLogin(created);
            while (!socket.isClosed()) {
                created.received(Utils.readRequest(in));
            }
        } catch (IOException e) {
            if (debugMode) {
                logger.info("Active proxy: connection from {} ended: {}", socket.getRemoteSocketAddress(), e.getMessage());
            }
        } finally {
            if (client != null) {
                client.lost();
                disconnected(client);
            } else {
                closeQuietly(socket);
            }
        }
    }

    /**
     * Tells the director of a lost transporter, which releases it with
     * {@link ActiveProxyClient#onDisconnected()}; a client replaced by a newer login is only
     * forgotten.
     */
    private void disconnected(ActiveProxyClient client) {
        if (CLIENTS.get(client.getClientId()) != client) {
            return;
        }
        try {
            disconnectedCallback.onDisconnected(client);
        } finally {
            CLIENTS.remove(client.getClientId(), client);
        }
    }

    /**
     * Opens the client's relay port and relays each connection made to it.
     */
    private void startRelayListener(ActiveProxyClient client) throws IOException {
        ServerSocket relayListener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        client.setRelayListener(relayListener);
        Thread acceptor = new Thread(() -> {
            while (!relayListener.isClosed()) {
                Socket local;
                try {
                    local = relayListener.accept();
                } catch (IOException e) {
                    return;
                }
                String requestId = UUID.randomUUID().toString();
                PENDING_RELAYS.put(requestId, local);
                try {
                    client.requestNewSocket(requestId);
                } catch (IOException e) {
                    PENDING_RELAYS.remove(requestId);
                    closeQuietly(local);
                    continue;
                }
                Thread expiry = new Thread(() -> {
                    try {
                        Thread.sleep(DATA_CONNECTION_TIMEOUT_MS);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    Socket unanswered = PENDING_RELAYS.remove(requestId);
                    if (unanswered != null) {
                        logger.info("{}: no data connection from {} for request {}", Utils.CONNECTION_TIMED_OUT, client.getClientId(), requestId);
                        closeQuietly(unanswered);
                    }
                }, "active-proxy-relay-expiry-" + requestId);
                expiry.setDaemon(true);
                expiry.start();
            }
        }, "active-proxy-relay-" + client.getClientId());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /**
     * Copies bytes both ways between the two connections until either ends, then closes both.
     */
    private static void relay(Socket a, Socket b) {
        Thread back = new Thread(() -> pump(b, a), "active-proxy-pump");
        back.setDaemon(true);
        back.start();
        pump(a, b);
    }

    private static void pump(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException ignored) {
            // one side ended
        } finally {
            closeQuietly(from);
            closeQuietly(to);
        }
    }

    private static Map<String, String> parseLogin(String text) throws IOException {
        Properties properties = new Properties();
        properties.load(new StringReader(text));
        Map<String, String> login = new HashMap<>();
        for (String name : properties.stringPropertyNames()) {
            login.put(name, properties.getProperty(name));
        }
        return login;
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }
}
