package com.company.product.socket.log;

/**
 * Where the socket link logs: message keys with their arguments, and errors.
 */
public interface SocketCallLogger {

    void warn(String key, Object... arguments);

    void error(String key, Object... arguments);

    void info(String key, Object... arguments);

    void errorException(Throwable throwable);
}
