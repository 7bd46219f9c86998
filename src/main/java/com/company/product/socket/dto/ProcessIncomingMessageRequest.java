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
    private final List<IncomingPart> parts;

    public ProcessIncomingMessageRequest(String messageId, String connectionIdentifier, String sourceHost, List<IncomingPart> parts) {
        this.messageId = messageId;
        this.connectionIdentifier = connectionIdentifier;
        this.sourceHost = sourceHost;
        this.parts = parts;
    }

    public List<IncomingPart> getParts() {
        return parts;
    }
}
