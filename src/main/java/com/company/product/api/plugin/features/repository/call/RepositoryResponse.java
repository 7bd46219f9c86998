package com.company.product.api.plugin.features.repository.call;

import com.company.product.api.plugin.features.repository.RepositoryConstants.REPOSITORY_CALL_ERROR;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Outcome of a repository call. A new response is a success; one built from an error is a
 * failure with that error.
 */
@Getter
@Setter
@Accessors(chain = true)
@ToString
public class RepositoryResponse {
	private boolean success = true;
	private boolean retry;
	private REPOSITORY_CALL_ERROR error;
	private RepositoryLockDetail lockDetail;

	public RepositoryResponse() {
	}

	public RepositoryResponse(REPOSITORY_CALL_ERROR error) {
		this.success = false;
		this.error = error;
	}
}
