package com.company.product.services.plugin.core.services;

import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.factory.services.lock.UnlockRequest;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;

/**
 * Releases, for a plugin, the locks that the product took for one owner and reason. The lock
 * holder that a plugin hands back is the product's lock result.
 */
public class PluginLockServiceImpl implements PluginLockService {

    private final Alerter alerter;
    private final RunAsService runAsService;
    private final LockService lockService;
    private final LockOwner lockOwner;
    private final LockingConstants.LOCK_REASON lockReason;
    private final AccountInfo accountInfo;

    public PluginLockServiceImpl(Alerter alerter, RunAsService runAsService, LockService lockService, LockOwner lockOwner,
                                 LockingConstants.LOCK_REASON lockReason, AccountInfo accountInfo) {
        this.alerter = alerter;
        this.runAsService = runAsService;
        this.lockService = lockService;
        this.lockOwner = lockOwner;
        this.lockReason = lockReason;
        this.accountInfo = accountInfo;
    }

    @Override
    public void unlock(UnlockRequest unlockRequest) {
        if (!(unlockRequest.getLockHolder() instanceof LockResult lockResult)) {
            alerter.warn("Plugin unlock for " + lockOwner + " (" + lockReason + ") holds no lock: " + unlockRequest.getLockHolder());
            return;
        }
        alerter.info("Plugin unlock for " + lockOwner + " (" + lockReason + "): " + lockResult);
        runAsService.runAsNoException(() -> lockService.unlock(lockResult), accountInfo);
    }
}
