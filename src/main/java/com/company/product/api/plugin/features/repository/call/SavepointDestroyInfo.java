package com.company.product.api.plugin.features.repository.call;

import com.company.product.api.plugin.features.repository.RepositoryConstants.SAVEPOINT_STATE;

import lombok.Getter;

/**
 * A savepoint to destroy, with its check state.
 */
@Getter
public class SavepointDestroyInfo {
	private final String uuid;
	private final SAVEPOINT_STATE state;

	public SavepointDestroyInfo(String uuid, SAVEPOINT_STATE state) {
		this.uuid = uuid;
		this.state = state;
	}
}
