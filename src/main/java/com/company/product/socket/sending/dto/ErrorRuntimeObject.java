package com.company.product.socket.sending.dto;

import lombok.Getter;

/**
 * A response that could not be read as the expected type: the failure and the response's text.
 */
@Getter
public class ErrorRuntimeObject {

    private final Throwable t;
    private final String responseText;

    public ErrorRuntimeObject(Throwable t, String responseText) {
        this.t = t;
        this.responseText = responseText;
    }
}
