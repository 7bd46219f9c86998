/*
 * Exposes backup-level lock calls for repositories, backup objects, savepoints and savepoint
 * chains, each delegating to a locking method inherited from AbstractRepositoryOperation. Every
 * delegating method except the file-level recovery one catches any Throwable and rethrows it
 * wrapped in a BackupServiceException, so callers handle a single checked exception type.
 */
package com.company.product.services.backup.core.operation;

import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.i18n.Lang;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Backup-side locking facade; lock failures are wrapped into {@link BackupServiceException}.
 */
@Component("ManageBackupLockingOperation")
public class ManageBackupLockingOperation extends AbstractRepositoryOperation {

    /**
     * Locks a backup repository for processing.
     */
    public LockContainer lockBackupRepositoryForProcessing(BackupRepository br, LockOwner owner,
        boolean exclusive, boolean bindToThread, LockingConstants.LOCK_REASON lockReason)
        throws BackupServiceException {
        // Catching Throwable rather than Exception also wraps Errors, so nothing thrown by the
        // inherited lock call escapes unwrapped.
        try {
            return lockPhysicalRepositoryForProcessing(br, owner, exclusive, bindToThread, lockReason);
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    /**
     * Locks one backup object, exclusively or shared as the flag says, optionally bound to the
     * calling thread, with the given reason recorded on the lock.
     */
    public LockContainer lockBackupObjectForProcessing(BackupObject bo, LockOwner owner, boolean exclusive,
        boolean bindToThread, LockingConstants.LOCK_REASON lockReason) throws BackupServiceException {
        try {
            return lock(bo, owner, exclusive, bindToThread, lockReason);
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    /**
     * Locks a backup object in shared mode without locking its members.
     */
    public LockContainer lockBackupObjectWithoutMembersForProcessing(BackupObject bo, LockOwner owner,
        boolean bindToThread, LockingConstants.LOCK_REASON lockReason) throws BackupServiceException {
        try {
            return lockSharedWithoutMembers(bo, owner, bindToThread, lockReason);
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    /**
     * Locks a savepoint in the context of its backup object; both are passed on together to the
     * inherited lock call.
     */
    public LockContainer lockSavepointForProcessing(Savepoint sp, BackupObject bo, LockOwner owner,
        boolean exclusive, boolean bindToThread, LockingConstants.LOCK_REASON lockReason)
        throws BackupServiceException {
        try {
            return lock(sp, bo, owner, exclusive, bindToThread, lockReason);
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    /**
     * Locks the savepoint chain for a file-level recovery session.
     */
    public LockContainer lockSavepointForFlrSession(Savepoint sp, BackupObject bo, LockOwner owner)
        throws BackupServiceException {
        // There is no try/catch here, so whatever lockFlrSavepointChain throws reaches the caller
        // unchanged.
        return lockFlrSavepointChain(sp, bo, owner);
    }

    /**
     * Takes a shared lock (exclusive false) that is not bound to the thread, with reason
     * GRANULAR_RECOVERY and a lock target built from the savepoint id, so each savepoint gets its
     * own recovery-session target.
     */
    public LockContainer lockSavepointForGuestItemRecoverySession(Savepoint sp, BackupObject bo, LockOwner owner)
        throws BackupServiceException {
        try {
            return lock(sp, bo, owner, false, false, LockingConstants.LOCK_REASON.GRANULAR_RECOVERY,
                LockingConstants.guestItemRecoverySessionTarget(sp.getId()));
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    /**
     * Locks all given repositories in one call; the owner label is the localized text that
     * Lang.get returns for actionName, not the raw key.
     */
    public LockContainer lockExclusivelyRepositoryForProcessing(List<BackupRepository> repositories,
        String actionName, LockingConstants.LOCK_REASON lockReason) throws BackupServiceException {
        try {
            return lockExclusively(repositories, toLockOwner(Lang.get(actionName)), lockReason);
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

}
