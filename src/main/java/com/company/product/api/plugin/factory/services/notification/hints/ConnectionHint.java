package com.company.product.api.plugin.factory.services.notification.hints;

import lombok.Getter;

/**
 * Tells whether a failed connection ran between two transporters.
 */
@Getter
public class ConnectionHint implements Hint {
	private final boolean transporterToTransporterConnection;

	public ConnectionHint(boolean transporterToTransporterConnection) {
		this.transporterToTransporterConnection = transporterToTransporterConnection;
	}
}
