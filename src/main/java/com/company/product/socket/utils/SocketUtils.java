package com.company.product.socket.utils;

import com.company.product.socket.handler.ReceivingDataFromSocketHandler;
import com.company.product.utils.serialization.SerializationUtils;

import com.google.gson.Gson;

import java.io.EOFException;
import java.net.SocketException;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Helpers of the MSP link.
 */
public final class SocketUtils {

    private SocketUtils() {
    }

    /**
     * The Gson of the link's JSON parts.
     */
    public static Gson getSharedGsonInstance() {
        return SerializationUtils.getSharedGsonNonPrettyInstance();
    }

    public static boolean isConnected(ReceivingDataFromSocketHandler handler) {
        return handler != null && handler.isConnected();
    }

    public static String getPartnerHostAddress(ReceivingDataFromSocketHandler handler) {
        return handler == null ? null : handler.getPeerHost();
    }

    /**
     * Whether the failure comes from a socket that is closed or was closed by the other side.
     */
    public static boolean isSocketClosed(Throwable t) {
        for (Throwable cause : ExceptionUtils.getThrowableList(t)) {
            if (cause instanceof EOFException) {
                return true;
            }
            if (cause instanceof SocketException && cause.getMessage() != null
                && (cause.getMessage().toLowerCase().contains("closed") || cause.getMessage().toLowerCase().contains("reset"))) {
                return true;
            }
        }
        return false;
    }
}
