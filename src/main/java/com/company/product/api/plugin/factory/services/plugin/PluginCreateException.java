package com.company.product.api.plugin.factory.services.plugin;

/**
 * Thrown when a plugin cannot be created.
 */
public class PluginCreateException extends Exception {
	private static final long serialVersionUID = 1L;

	public PluginCreateException(String message) {
		super(message);
	}

	public PluginCreateException(String message, Throwable cause) {
		super(message, cause);
	}
}
