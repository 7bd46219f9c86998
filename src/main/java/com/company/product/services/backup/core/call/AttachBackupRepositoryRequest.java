/*
 * Describes a request to attach one backup repository. Two flags control locking and exclusive
 * running, and an optional record confirms taking over an existing lock. Setters return this so
 * they can be chained, and the confirmation stays null unless a caller sets one.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.core.state.Alert;

public class AttachBackupRepositoryRequest extends AsyncSupportedRequest
{
    private BackupRepository br;

    /**
     * An immutable record of who confirmed a lock takeover, for which transporter and with what
     * lock-holder text. The storage identity and the alert are optional extras.
     */
    public record LockTakeoverConfirmation(
            String confirmedBy,
            Long transporterId,
            String lockHolderText,
            String storageIdentity,
            Alert offer )
    {
        /**
         * A shorter form for callers that have no storage identity or alert. Both are passed as
         * null, so new LockTakeoverConfirmation(a, 7L, t).storageIdentity() returns null.
         */
        public LockTakeoverConfirmation( String confirmedBy, Long transporterId, String lockHolderText )
        {
            this( confirmedBy, transporterId, lockHolderText, null, null );
        }
    }

    /**
     * Both flags start as false, so a plain request neither skips locking nor runs only itself.
     */
    private boolean skipLocking = false;
    private boolean runOnlyItSelf = false;
    private LockTakeoverConfirmation lockTakeoverConfirmation;

    public BackupRepository getBr()
    {
        return br;
    }

    public AttachBackupRepositoryRequest setBr( BackupRepository br )
    {
        this.br = br;
        return this;
    }

    public boolean isSkipLocking()
    {
        return skipLocking;
    }

    public AttachBackupRepositoryRequest setSkipLocking( boolean skipLocking )
    {
        this.skipLocking = skipLocking;
        return this;
    }

    public boolean isRunOnlyItSelf()
    {
        return runOnlyItSelf;
    }

    public AttachBackupRepositoryRequest setRunOnlyItSelf( boolean runOnlyItSelf )
    {
        this.runOnlyItSelf = runOnlyItSelf;
        return this;
    }

    public LockTakeoverConfirmation getLockTakeoverConfirmation()
    {
        return lockTakeoverConfirmation;
    }

    public AttachBackupRepositoryRequest setLockTakeoverConfirmation( LockTakeoverConfirmation lockTakeoverConfirmation )
    {
        this.lockTakeoverConfirmation = lockTakeoverConfirmation;
        return this;
    }
}
