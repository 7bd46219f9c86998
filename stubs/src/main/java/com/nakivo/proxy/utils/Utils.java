// Stand-in for the maker's own Direct Connect proxy library (com.nakivo.proxy), which no package registry serves.
package com.nakivo.proxy.utils;

import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Framing of the active Direct Connect protocol: each message is a 4-byte big-endian length
 * followed by a {@link PrimaryProtocol.Request}.
 */
public final class Utils {
    /** Largest message accepted, to refuse garbage lengths. */
    private static final int MAX_FRAME = 1 << 20;

    public static final String CLIENT_DISCONNECTED = "Active proxy client is disconnected";
    public static final String CONNECTION_CLOSED = "Active proxy connection closed";
    public static final String CONNECTION_TIMED_OUT = "Active proxy connection timed out";
    public static final String PROTOCOL_ERROR = "Active proxy protocol error";

    /**
     * The messages of the errors that a broken proxy connection raises, to recognize them in the
     * messages of wrapping exceptions.
     */
    public static final List<String> PROXY_CONNECTION_SOCKET_ERRORS = List.of(
            CLIENT_DISCONNECTED, CONNECTION_CLOSED, CONNECTION_TIMED_OUT, PROTOCOL_ERROR);

    private Utils() {
    }

    public static void writeRequest(OutputStream out, PrimaryProtocol.Request request) throws IOException {
        byte[] bytes = request.toByteArray();
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(bytes.length);
        data.write(bytes);
        data.flush();
    }

    /**
     * Reads the next message; the end of the stream fails with {@link #CONNECTION_CLOSED}.
     */
    public static PrimaryProtocol.Request readRequest(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        int length;
        try {
            length = data.readInt();
        } catch (EOFException e) {
            throw new EOFException(CONNECTION_CLOSED);
        }
        if (length < 0 || length > MAX_FRAME) {
            throw new IOException(PROTOCOL_ERROR + ": message length " + length);
        }
        byte[] bytes = new byte[length];
        try {
            data.readFully(bytes);
        } catch (EOFException e) {
            throw new EOFException(CONNECTION_CLOSED);
        }
        return PrimaryProtocol.Request.parseFrom(bytes);
    }
}
