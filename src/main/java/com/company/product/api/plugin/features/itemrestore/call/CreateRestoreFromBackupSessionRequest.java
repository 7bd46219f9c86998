package com.company.product.api.plugin.features.itemrestore.call;

import com.company.product.api.plugin.features.datastorage.model.PluginBackupDataStorage;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject.SOURCE_TYPE;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Opens a recovery session on a savepoint of a backup object kept in a storage. Sessions that
 * mount disks name the transporter that mounts them.
 */
@Getter
@Setter
@Accessors(chain = true)
@ToString
public class CreateRestoreFromBackupSessionRequest {
	private final PluginBackupDataStorage backupDataStorage;
	private final String backupUuid;
	private final String savepointUuid;
	/** The transporter that mounts the savepoint's disks; null when the storage's own transporter does. */
	private final TransporterHostInfo destination;
	private String sessionUuid;
	private SOURCE_TYPE sourceType;
	/** The transporter through which the storage's transporter is reached, if any. */
	private TransporterHostInfo proxyTransporterHostInfo;

	public CreateRestoreFromBackupSessionRequest(PluginBackupDataStorage backupDataStorage, String backupUuid, String savepointUuid) {
		this(backupDataStorage, backupUuid, savepointUuid, null);
	}

	public CreateRestoreFromBackupSessionRequest(PluginBackupDataStorage backupDataStorage, String backupUuid, String savepointUuid,
			TransporterHostInfo destination) {
		this.backupDataStorage = backupDataStorage;
		this.backupUuid = backupUuid;
		this.savepointUuid = savepointUuid;
		this.destination = destination;
	}
}
