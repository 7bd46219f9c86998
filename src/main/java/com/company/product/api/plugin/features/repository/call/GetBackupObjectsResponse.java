package com.company.product.api.plugin.features.repository.call;

import java.util.Collection;

import com.company.product.api.plugin.features.repository.RepositoryConstants.REPOSITORY_CALL_ERROR;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The backup objects of a repository.
 */
@Getter
@Setter
@Accessors(chain = true)
public class GetBackupObjectsResponse extends RepositoryResponse {
	private Collection<AbstractPluginBackupObject> backupObjects;
	private boolean hasImmutableSavePoint;

	public GetBackupObjectsResponse(REPOSITORY_CALL_ERROR error) {
		super(error);
	}

	public GetBackupObjectsResponse(Collection<AbstractPluginBackupObject> backupObjects) {
		this.backupObjects = backupObjects;
	}
}
