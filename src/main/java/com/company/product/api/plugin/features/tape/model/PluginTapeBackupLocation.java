package com.company.product.api.plugin.features.tape.model;

import com.company.product.api.plugin.features.datastorage.model.PluginBackupDataStorage;

/**
 * Where a backup to tape is written: a cartridge in a library or in a standalone drive.
 */
public abstract class PluginTapeBackupLocation implements PluginBackupDataStorage {

	public abstract PluginTapeCartridgeIdentifier getCartridgeIdentifier();

	/**
	 * The uuid of the cartridge the backup is written to.
	 */
	@Override
	public String getUuid() {
		return getCartridgeIdentifier() == null ? null : getCartridgeIdentifier().getUuid();
	}
}
