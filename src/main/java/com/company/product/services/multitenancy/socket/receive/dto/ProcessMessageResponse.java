package com.company.product.services.multitenancy.socket.receive.dto;

import java.util.function.Consumer;

import lombok.Getter;

/**
 * The reply to a request of a remote tenant, and what to do once it was written (told whether the
 * write succeeded). A null response sends no reply.
 */
@Getter
public class ProcessMessageResponse {
    private final Object response;
    private final Consumer<Boolean> callback;

    public ProcessMessageResponse(Object response, Consumer<Boolean> callback) {
        this.response = response;
        this.callback = callback;
    }
}
