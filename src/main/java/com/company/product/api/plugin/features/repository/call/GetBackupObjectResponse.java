package com.company.product.api.plugin.features.repository.call;

import com.company.product.api.plugin.features.repository.RepositoryConstants.REPOSITORY_CALL_ERROR;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;

import lombok.Getter;

/**
 * One backup object of a repository; null when the repository does not hold it.
 */
@Getter
public class GetBackupObjectResponse extends RepositoryResponse {
	private AbstractPluginBackupObject backupObject;

	public GetBackupObjectResponse(REPOSITORY_CALL_ERROR error) {
		super(error);
	}

	public GetBackupObjectResponse(AbstractPluginBackupObject backupObject) {
		this.backupObject = backupObject;
	}
}
