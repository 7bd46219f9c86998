package com.company.product.emulation.plugin.universal.transporter;

import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;

import java.text.MessageFormat;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;

/**
 * The emulated transporter's side of an active Direct Connect connection: it answers the
 * director's commands as a transporter would, queues the director's requests for data connections,
 * and reports when the director has closed the connection.
 */
public class ClientActiveProxyHandler extends IoHandlerAdapter {
    /** Director to transporter: the login is known, acceptance is pending. */
    private static final int CMD_AUTHENTICATED = 145;
    /** Director to transporter: accept with a key. */
    private static final int CMD_ACCEPT = 146;
    /** Director to transporter: open a data connection for the request id. */
    private static final int CMD_NEW_SOCKET = 147;
    /** Director to transporter: accept again after a reconnection. */
    private static final int CMD_REACCEPT = 148;
    /** Director to transporter: trust a new director certificate. */
    private static final int CMD_UPDATE_FINGERPRINT = 149;
    /** Transporter to director: the key was accepted. */
    private static final int CMD_ACCEPTED = 150;
    /** Transporter to director: the fingerprint was stored. */
    private static final int CMD_FINGERPRINT_UPDATED = 152;
    /** Director to transporter: keep-alive. */
    private static final int CMD_PING = 153;
    /** Transporter to director: answer to a keep-alive. */
    private static final int CMD_PONG = 154;

    private final ActiveDirectConnectEmulator emulator;
    private volatile boolean serverRejected;
    private volatile boolean accepted;

    public ClientActiveProxyHandler(ActiveDirectConnectEmulator emulator) {
        this.emulator = emulator;
    }

    /**
     * True once the director has closed this connection (or it failed).
     */
    public boolean isServerRejected() {
        return serverRejected;
    }

    @Override
    public void messageReceived(IoSession session, Object message) throws Exception {
        PrimaryProtocol.Request request = (PrimaryProtocol.Request) message;
        String clientId = emulator.getClientId();
        switch (request.getCommand()) {
            case CMD_AUTHENTICATED:
                emulator.getLogger().info(MessageFormat.format("[{0}] authenticated by MSP, waiting for acceptance", clientId));
                break;
            case CMD_ACCEPT:
            case CMD_REACCEPT:
                accepted = true;
                session.write(reply(clientId, CMD_ACCEPTED));
                emulator.getLogger().info(MessageFormat.format("[{0}] accepted by MSP", clientId));
                break;
            case CMD_UPDATE_FINGERPRINT:
                session.write(reply(clientId, CMD_FINGERPRINT_UPDATED));
                emulator.getLogger().info(MessageFormat.format("[{0}] MSP certificate fingerprint updated", clientId));
                break;
            case CMD_NEW_SOCKET:
                // The poller of the emulator opens the data connection; a request that finds the
                // queue full is dropped, as the director times it out.
                if (!emulator.getNewSockets().offer(request.getId())) {
                    emulator.getLogger().info(MessageFormat.format("[{0}] new socket request {1} dropped", clientId, request.getId()));
                }
                break;
            case CMD_PING:
                session.write(reply(clientId, CMD_PONG));
                break;
            default:
                emulator.getLogger().info(MessageFormat.format("[{0}] unknown command {1} from MSP", clientId, request.getCommand()));
        }
    }

    @Override
    public void sessionClosed(IoSession session) throws Exception {
        // A control connection that the director closes before accepting the transporter means the
        // transporter was refused; it is not started again.
        if (!accepted && ActiveDirectConnectEmulator.clientMap.get(emulator.getClientId()) == session) {
            emulator.rejectClient();
        }
        serverRejected = true;
    }

    @Override
    public void exceptionCaught(IoSession session, Throwable cause) {
        emulator.getLogger().info(MessageFormat.format("[{0}] connection error: {1}", emulator.getClientId(), cause.getMessage()));
        session.closeNow();
    }

    private static PrimaryProtocol.Request reply(String clientId, int command) {
        return PrimaryProtocol.Request.newBuilder().setId(clientId).setCommand(command).build();
    }
}
