/*
 * Immutable data describing a refused repository lock, with a takeover check that treats a null or
 * NONE offer as no offer.
 */
package com.company.product.services.backup.core.model;

import com.company.product.services.backup.repository.model.BackupRepository;

public record RepositoryLockRefusal(BackupRepository.LOCK_TAKEOVER_OFFER offer, String alertTitle, String alertDescription, String lockHolderText,
		Long transporterId) {
	public boolean isTakeoverOffered() {
		return (offer != null) && (offer != BackupRepository.LOCK_TAKEOVER_OFFER.NONE);
	}
}
