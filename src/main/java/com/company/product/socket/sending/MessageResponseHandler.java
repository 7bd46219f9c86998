package com.company.product.socket.sending;

import com.company.product.socket.dto.ProcessIncomingMessageRequest;

/**
 * Receives the response to a message sent on the MSP link.
 */
@FunctionalInterface
public interface MessageResponseHandler {

    void handle(ProcessIncomingMessageRequest response);
}
