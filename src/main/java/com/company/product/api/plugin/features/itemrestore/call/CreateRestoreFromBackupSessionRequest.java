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
	private String value;
	private String value2;
	private Object value3;

	public CreateRestoreFromBackupSessionRequest() {
	}

	public CreateRestoreFromBackupSessionRequest(PluginBackupDataStorage pluginBackupDataStorage, String value, String value2) {
		this.pluginBackupDataStorage = pluginBackupDataStorage;
		this.value = value;
		this.value2 = value2;
	}

	public CreateRestoreFromBackupSessionRequest(PluginBackupDataStorage pluginBackupDataStorage, String value, String value2, Object value3) {
		this.pluginBackupDataStorage = pluginBackupDataStorage;
		this.value = value;
		this.value2 = value2;
		this.value3 = value3;
	}
}
