/*
 * Bundles the inputs for handling a backup object against a plugin savepoint, as a request that
 * inherits from AsyncSupportedRequest. Callers set the object, the savepoint, the target storage
 * and a stop-check callback through setters that return this, so a request is usually built in one
 * expression. No field is checked here, so anything left unset reaches the handler as null.
 */
package com.company.product.services.backup.core.call;

import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.api.plugin.misc.progress.StopCheckCallback;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.request.AsyncSupportedRequest;

public class AccountBackupObjectSavepointRequest extends AsyncSupportedRequest
{
    private BackupObject bo;
    private AbstractPluginSavepoint sp;
    private BackupRepository actualTargetStorage;
    /**
     * A callback that a handler can consult to see whether the work should stop. It stays null if
     * it is never set.
     */
    private StopCheckCallback stopCheckCallback;

    public BackupObject getBo()
    {
        return bo;
    }

    public AccountBackupObjectSavepointRequest setBo( BackupObject bo )
    {
        this.bo = bo;
        return this;
    }

    public AbstractPluginSavepoint getSp()
    {
        return sp;
    }

    public AccountBackupObjectSavepointRequest setSp( AbstractPluginSavepoint sp )
    {
        this.sp = sp;
        return this;
    }

    public BackupRepository getActualTargetStorage()
    {
        return actualTargetStorage;
    }

    public AccountBackupObjectSavepointRequest setActualTargetStorage( BackupRepository actualTargetStorage )
    {
        this.actualTargetStorage = actualTargetStorage;
        return this;
    }

    public StopCheckCallback getStopCheckCallback()
    {
        return stopCheckCallback;
    }

    public AccountBackupObjectSavepointRequest setStopCheckCallback( StopCheckCallback stopCheckCallback )
    {
        this.stopCheckCallback = stopCheckCallback;
        return this;
    }
}
