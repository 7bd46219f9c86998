package com.company.product.socket.sending.dto;

import java.io.Serializable;

/**
 * An HTTP request or response carried over the MSP link for the HTTP proxy.
 */
public interface HttpMessage extends Serializable {
}
