package com.company.product.api.plugin.features.itemrestore.call;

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
}
