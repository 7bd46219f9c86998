/*
 * Registers a physical backup found in a repository as a BackupObject. It takes a shared
 * CREATE_BACKUP_OBJECT lock on the repository and refuses a detached repository. It then delegates
 * discovery and returns the new object together with the count of ICT modifications the discovery
 * applied. The lock is released in a finally block on every path.
 */
package com.company.product.services.backup.core.operation;

import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.services.backup.core.call.AccountBackupObjectRequest;
import com.company.product.services.backup.core.call.AccountBackupObjectResponse;
import com.company.product.services.backup.core.exception.BackupRepositoryDetachedException;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;

import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.stereotype.Component;

@Component("AccountBackupObjectOperation")
public class AccountBackupObjectOperation extends AbstractRepositoryOperation {

	/**
	 * Entry point for the discovery of new backup objects.
	 */
	public AccountBackupObjectResponse run(AccountBackupObjectRequest request) throws BackupServiceException {
		return doCreateBackupObject(request.getBackup(), request.getBr());
	}

	private AccountBackupObjectResponse doCreateBackupObject(AbstractPluginBackupObject physicalBackup, BackupRepository br) throws BackupServiceException {
		LockContainer lock = null;

		try {
			// The attached check and the discovery below both run while this shared lock is held.
			lock = lockShared(
					br,
					toLockOwner(Lang.get("services.backup.repo.lock.bo.create")),
					LockingConstants.LOCK_REASON.CREATE_BACKUP_OBJECT);

			// Reattached after locking so the attached flag is read from the current entity.
			br = gr.reattach(br);

			if (!br.getStateInfo().getAttached()) {
				throw new BackupRepositoryDetachedException(Lang.get("services.backup.repo.is.detached"));
			}

			// Used as an out-parameter: the discovery service adds to it, and its value is read
			// only after discovery returns.
			AtomicInteger appliedIctModifications = new AtomicInteger();

			BackupObject bo = backupDiscoveryService.discoverBackupObject(br, physicalBackup, appliedIctModifications);

			return new AccountBackupObjectResponse()
					.setBo(bo)
					.setAppliedIctModificationCount(appliedIctModifications.get());
		} catch (BackupServiceException e) {
			// Rethrown as-is so an existing BackupServiceException is not wrapped a second time.
			throw e;
		} catch (Throwable t) {
			// Every other failure is wrapped in a new BackupServiceException.
			throw new BackupServiceException(t);
		} finally {
			// Runs on success and on every exception path.
			lockService.unlock(lock);
		}
	}
}
