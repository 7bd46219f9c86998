package com.company.product.services.deploy.ssh.exception;

import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;

import lombok.Getter;

/**
 * The SSH host could not be reached in time: it does not resolve, refuses the connection or does
 * not answer. With a proxy transporter, proxyError tells whether the proxy itself failed.
 */
@Getter
public class TimeoutException extends Exception {

    private final String host;
    private final int port;
    private final TransporterHostProxyInfoDto transporterHostProxyInfoDto;
    private final Throwable connectFailure;
    private final boolean proxyError;

    public TimeoutException(String host, int port, TransporterHostProxyInfoDto transporterHostProxyInfoDto,
            Throwable connectFailure, boolean proxyError) {
        super("Cannot connect to " + host + ":" + port + (connectFailure == null ? "" : ": " + connectFailure.getMessage()), connectFailure);
        this.host = host;
        this.port = port;
        this.transporterHostProxyInfoDto = transporterHostProxyInfoDto;
        this.connectFailure = connectFailure;
        this.proxyError = proxyError;
    }

    /**
     * The message of the innermost cause of the connect failure, null when there is none.
     */
    public String getCausedDetailMessage() {
        Throwable cause = connectFailure;
        while (cause != null && cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        return cause == null ? null : cause.getMessage();
    }
}
