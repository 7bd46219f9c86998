package com.company.product.api.plugin.features.repository.call;

/**
 * Why a repository lock could not be taken: who holds it (owner and host), or why the lock could
 * not be read.
 */
public record RepositoryLockDetail(LockFailure failure, String ownerUuid, String host, String cause) {

	public enum LockFailure {
		HELD_BY_OTHER, READ_FAILED
	}
}
