package com.company.product.api.plugin.factory.services.notification.hints;

import lombok.Getter;

/**
 * Names the tape library or drive, and the cartridge, that a notification concerns.
 */
@Getter
public class TapeHint implements Hint {
	private final String libraryUuid;
	private final String driveUuid;
	private final String cartridgeUuid;

	public TapeHint(String libraryUuid, String driveUuid, String cartridgeUuid) {
		this.libraryUuid = libraryUuid;
		this.driveUuid = driveUuid;
		this.cartridgeUuid = cartridgeUuid;
	}
}
