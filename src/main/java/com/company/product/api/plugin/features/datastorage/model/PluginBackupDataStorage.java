package com.company.product.api.plugin.features.datastorage.model;

/**
 * A storage that a plugin writes backups to: a backup repository or a tape location.
 */
public interface PluginBackupDataStorage {

	String getUuid();
}
