package com.company.product.services.plugin.core;

public class PluginServiceException extends Exception {

    public PluginServiceException(String message) {
        super(message);
    }

    public PluginServiceException(Throwable cause) {
        super(cause);
    }

    public PluginServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
