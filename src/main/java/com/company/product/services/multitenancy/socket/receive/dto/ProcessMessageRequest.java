package com.company.product.services.multitenancy.socket.receive.dto;

import lombok.Getter;

/**
 * A request of a remote tenant: where it came from and its parameters as sent.
 */
@Getter
public class ProcessMessageRequest {
    private final RequestInfo requestInfo;
    private final Object message;

    public ProcessMessageRequest(RequestInfo requestInfo, Object message) {
        this.requestInfo = requestInfo;
        this.message = message;
    }
}
