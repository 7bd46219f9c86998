package com.company.product.socket.dto;

import com.company.product.socket.sending.dto.incoming.IncomingPart;

import java.util.List;

import lombok.Getter;

/**
 * A message received on the MSP link: its id, the connection and host it came from, and its parts.
 */
public class ProcessIncomingMessageRequest {

    @Getter
    private final String messageId;
    @Getter
    private final String connectionIdentifier;
    @Getter
    private final String sourceHost;
    private final List<? extends IncomingPart> parts;

    public ProcessIncomingMessageRequest(String messageId, String connectionIdentifier, String sourceHost, List<? extends IncomingPart> parts) {
        this.messageId = messageId;
        this.connectionIdentifier = connectionIdentifier;
        this.sourceHost = sourceHost;
        this.parts = parts;
    }

    /**
     * The parts, typed as the caller reads them.
     */
    @SuppressWarnings("unchecked")
    public <T extends IncomingPart> List<T> getParts() {
        return (List<T>) parts;
    }
}
