package com.company.product.api.plugin.features.itemrestore.call;

import com.company.product.api.plugin.features.datastorage.model.PluginBackupDataStorage;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.services.backup.object.model.BackupObject.SOURCE_TYPE;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class CreateRestoreFromBackupSessionRequest {
	private String sessionUuid;
	private SOURCE_TYPE sourceType;
	private TransporterHostInfo proxyTransporterHostInfo;
	private PluginBackupDataStorage pluginBackupDataStorage;
	private String uuid;
	private String value;
	private Object value3;

	public CreateRestoreFromBackupSessionRequest() {
	}

	public CreateRestoreFromBackupSessionRequest(PluginBackupDataStorage pluginBackupDataStorage, String uuid, String value) {
		this.pluginBackupDataStorage = pluginBackupDataStorage;
		this.uuid = uuid;
		this.value = value;
	}

	public CreateRestoreFromBackupSessionRequest(PluginBackupDataStorage pluginBackupDataStorage, String uuid, String value, Object value3) {
		this.pluginBackupDataStorage = pluginBackupDataStorage;
		this.uuid = uuid;
		this.value = value;
		this.value3 = value3;
	}
}
