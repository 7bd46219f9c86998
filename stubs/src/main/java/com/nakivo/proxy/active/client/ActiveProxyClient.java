// Stand-in for the maker's own Direct Connect proxy library (com.nakivo.proxy), which no package registry serves.
package com.nakivo.proxy.active.client;

import com.google.protobuf.ByteString;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;
import com.nakivo.proxy.utils.Utils;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A transporter logged in to the active proxy over its control connection: what it reported at
 * login, and where its acceptance stands. The do* methods send commands to it; its answers update
 * the state that the is* methods read.
 */
public class ActiveProxyClient {
    /** Director to transporter: the login is known, acceptance is pending. */
    public static final int CMD_AUTHENTICATED = 145;
    /** Director to transporter: accept with the key in the payload. */
    public static final int CMD_ACCEPT = 146;
    /** Director to transporter: accept again, after a reconnection, with the stored key. */
    public static final int CMD_REACCEPT = 148;
    /** Director to transporter: trust the director certificate with the fingerprint in the payload. */
    public static final int CMD_UPDATE_FINGERPRINT = 149;
    /** Transporter to director: the key was accepted. */
    public static final int CMD_ACCEPTED = 150;
    /** Transporter to director: the key was refused. */
    public static final int CMD_UNACCEPTED = 151;
    /** Transporter to director: the fingerprint was stored. */
    public static final int CMD_FINGERPRINT_UPDATED = 152;
    /** Director to transporter: open a data connection for the request id given. */
    public static final int CMD_NEW_SOCKET = 147;
    /** Director to transporter: keep-alive. */
    public static final int CMD_PING = 153;
    /** Transporter to director: answer to a keep-alive. */
    public static final int CMD_PONG = 154;

    private enum State { CONNECTED, AUTHENTICATED, ACCEPTING, ACCEPTED, UNACCEPTED, DISCONNECTED }

    private final String clientId;
    private final String tid;
    private final String hostname;
    private final String passCode;
    private final String internalIp;
    private final Integer internalPort;
    private final Integer port;
    private final String transporterVersion;
    private final Socket socket;
    private final OutputStream out;

    private volatile State state = State.CONNECTED;
    private volatile boolean certificateUpdated;
    private volatile long lastSeenMillis = System.currentTimeMillis();
    private volatile ServerSocket relayListener;

    /**
     * @param login what the transporter reported at login
     */
    public ActiveProxyClient(String clientId, Map<String, String> login, Socket socket) throws IOException {
        this.clientId = clientId;
        this.tid = login.get("tid");
        this.hostname = socket.getInetAddress().getHostAddress();
        this.passCode = login.get("passCode");
        this.internalIp = login.get("internalIp");
        this.internalPort = toInteger(login.get("internalPort"));
        this.port = toInteger(login.get("port"));
        this.transporterVersion = login.get("transporterVersion");
        this.socket = socket;
        this.out = socket.getOutputStream();
    }

    private static Integer toInteger(String value) {
        try {
            return value == null ? null : Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public String getClientId() {
        return clientId;
    }

    /**
     * The tenant the transporter belongs to; empty for the master tenant.
     */
    public String getTid() {
        return tid;
    }

    /**
     * The address the transporter connected from.
     */
    public String getHostname() {
        return hostname;
    }

    public String getPassCode() {
        return passCode;
    }

    public String getInternalIp() {
        return internalIp;
    }

    public Integer getInternalPort() {
        return internalPort;
    }

    public Integer getPort() {
        return port;
    }

    public String getTransporterVersion() {
        return transporterVersion;
    }

    public boolean isAccepted() {
        return state == State.ACCEPTED;
    }

    public boolean isUnaccepted() {
        return state == State.UNACCEPTED;
    }

    public boolean isDisconnected() {
        return state == State.DISCONNECTED;
    }

    public boolean isCertificateUpdated() {
        return certificateUpdated;
    }

    /**
     * Tells the transporter that its login is known and waits for acceptance.
     */
    public void doAuthenticated() throws IOException {
        state = State.AUTHENTICATED;
        send(CMD_AUTHENTICATED, ByteString.EMPTY);
    }

    /**
     * Offers the transporter the key derived from its password; its answer sets accepted or
     * unaccepted.
     */
    public void doAcceptConnection(byte[] key) throws IOException {
        state = State.ACCEPTING;
        send(CMD_ACCEPT, ByteString.copyFrom(key));
    }

    /**
     * Accepts a transporter that was accepted before, with its stored key.
     */
    public void doAcceptReconnection(byte[] key) throws IOException {
        state = State.ACCEPTING;
        send(CMD_REACCEPT, ByteString.copyFrom(key));
    }

    public void doUpdateFingerprint(String fingerprint) throws IOException {
        certificateUpdated = false;
        send(CMD_UPDATE_FINGERPRINT, ByteString.copyFrom(fingerprint, StandardCharsets.UTF_8));
    }

    /**
     * Called by the director once it has handled the disconnection: the client stays
     * disconnected and its connection closed.
     */
    public void onDisconnected() {
        lost();
    }

    /**
     * Sends a keep-alive.
     */
    public void ping() throws IOException {
        send(CMD_PING, ByteString.EMPTY);
    }

    /**
     * The loopback port whose connections are relayed to the transporter, or 0 before login ended.
     */
    public int getRelayPort() {
        ServerSocket listener = relayListener;
        return listener == null ? 0 : listener.getLocalPort();
    }

    public void setRelayListener(ServerSocket relayListener) {
        this.relayListener = relayListener;
    }

    /**
     * Asks the transporter to open a data connection for the request.
     */
    public void requestNewSocket(String requestId) throws IOException {
        PrimaryProtocol.Request request = PrimaryProtocol.Request.newBuilder()
                .setId(requestId).setCommand(CMD_NEW_SOCKET).build();
        if (state == State.DISCONNECTED || socket.isClosed()) {
            throw new IOException(Utils.CLIENT_DISCONNECTED + ": " + clientId);
        }
        synchronized (out) {
            Utils.writeRequest(out, request);
        }
    }

    public long getLastSeenMillis() {
        return lastSeenMillis;
    }

    /**
     * Applies a message the transporter sent.
     */
    public void received(PrimaryProtocol.Request request) {
        lastSeenMillis = System.currentTimeMillis();
        switch (request.getCommand()) {
            case CMD_ACCEPTED -> state = State.ACCEPTED;
            case CMD_UNACCEPTED -> state = State.UNACCEPTED;
            case CMD_FINGERPRINT_UPDATED -> certificateUpdated = true;
            default -> {
                // a keep-alive answer only refreshes the last-seen time
            }
        }
    }

    /**
     * Marks the connection lost.
     */
    public void lost() {
        state = State.DISCONNECTED;
        close();
    }

    private void send(int command, ByteString payload) throws IOException {
        if (state == State.DISCONNECTED || socket.isClosed()) {
            throw new IOException(Utils.CLIENT_DISCONNECTED + ": " + clientId);
        }
        PrimaryProtocol.Request request = PrimaryProtocol.Request.newBuilder()
                .setId(clientId).setCommand(command).setPayload(payload).build();
        synchronized (out) {
            Utils.writeRequest(out, request);
        }
    }

    private void close() {
        closeQuietly(socket);
        closeQuietly(relayListener);
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ignored) {
            // already closed
        }
    }
}
