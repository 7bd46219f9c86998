/*
 * Registers a plugin savepoint under an existing backup object. It reattaches the object and takes
 * a shared CREATE_SAVEPOINT lock scoped to the actual target storage member. It then delegates
 * discovery, passing the stop-check callback, and wraps the resulting Savepoint. Every throwable,
 * including a BackupServiceException, comes out wrapped in a new BackupServiceException, and the
 * lock is released in finally.
 */
package com.company.product.services.backup.core.operation;

import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.services.backup.core.call.AccountBackupObjectSavepointRequest;
import com.company.product.services.backup.core.call.AccountBackupObjectSavepointResponse;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.i18n.Lang;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;

import org.springframework.stereotype.Component;

@Component("AccountBackupSavepointOperation")
public class AccountBackupSavepointOperation extends AbstractRepositoryOperation {

	/**
	 * Entry point for the discovery of new backup object savepoints.
	 */
	public AccountBackupObjectSavepointResponse run(AccountBackupObjectSavepointRequest request) throws BackupServiceException {
		return doCreateBackupObjectSavepoint(request);
	}

	private AccountBackupObjectSavepointResponse doCreateBackupObjectSavepoint(AccountBackupObjectSavepointRequest request) throws BackupServiceException {
		AbstractPluginSavepoint savepoint = request.getSp();
		BackupObject bo = request.getBo();

		LockContainer lock = null;

		try {
			// Reattached before locking, so the lock call receives the current entity.
			bo = gr.reattach(bo);

			LockOwner owner = toLockOwner(Lang.get("services.backup.repo.lock.sp.create"));

			// The lock targets the member storage that actually holds the savepoint, not the whole
			// repository.
			lock = lockSharedOnMember(bo, request.getActualTargetStorage(), owner, LockingConstants.LOCK_REASON.CREATE_SAVEPOINT);

			Savepoint sp = backupDiscoveryService.discoverBackupObjectSavepoint(bo, savepoint, request.getActualTargetStorage(), request.getStopCheckCallback());

			return new AccountBackupObjectSavepointResponse()
					.setSp(sp);
		} catch (Throwable t) {
			throw new BackupServiceException(t);
		} finally {
			// Runs on success and on every exception path.
			lockService.unlock(lock);
		}
	}
}
