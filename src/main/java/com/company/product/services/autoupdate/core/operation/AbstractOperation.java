/*
 * Base for auto-update operations, giving them injected services and shared checks. These cover a
 * guard against starting while another run is active or outside the master tenant, a fresh
 * progress listener, lock owner naming and a free-space test. Subclasses call
 * ensureValidStateForCreate and the state change inside synchronized (LOCK), so the check and the
 * claim of the state happen as one step.
 */
package com.company.product.services.autoupdate.core.operation;

import com.company.product.services.autoupdate.core.AutoUpdateService;
import com.company.product.services.autoupdate.core.AutoUpdateServiceException;
import com.company.product.services.autoupdate.core.dto.AutoUpdateState;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.operation.OperationService;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Base class for auto-update operations
 */
public abstract class AbstractOperation {

    @Autowired
    @Qualifier("AlerterAutoUpdate")
    protected Alerter alerter;

    @Autowired
    protected AutoUpdateService autoUpdateService;

    @Autowired
    protected OperationService operationService;

    @Autowired
    protected GenericResolver gr;

    @Autowired
    protected LockService lockService;

    /**
     * Static, so one monitor is shared by every subclass instance rather than held per operation.
     */
    protected static final Object LOCK = new Object();

    /**
     * Key under which DownloadInstallerOperation registers its operation uniquely.
     */
    protected static String AUTO_UPDATE_VID = "auto_update-1";
    protected void ensureValidStateForCreate() throws AutoUpdateServiceException {
        AutoUpdateState state = autoUpdateService.getStateCopy();

        // Checked before the tenant test, so a running update is reported even from a non-master
        // tenant.
        if (AutoUpdateState.STATE.DOWNLOADING.equals(state.getState())
            || AutoUpdateState.STATE.UPDATING_PRODUCT.equals(state.getState())
            || AutoUpdateState.STATE.UPDATING_REMOTE_TRANSPORTERS.equals(state.getState())
        ) {
            String message = Lang.get("autoupdate.already.running");
            throw new AutoUpdateServiceException(message);
        }

        boolean isMasterTenant = MultitenancyInfoService.isMasterTenant();
        if (!isMasterTenant) {
            String message = Lang.get("autoupdate.not.mt");
            throw new AutoUpdateServiceException(message);
        }
    }

    protected ProgressListener getProgressListener() {
        // Returns a new listener on each call, ranging from 0 to 100.
        return ProgressListener.create(0, 100, null);
    }

    protected LockOwner toLockOwner(String actionName) {
        return LockOwner.create(Lang.get("selfbackup.backup.repo.lock.owner.base", actionName));
    }

    protected void checkFreeSpace(File targetPath) throws AutoUpdateServiceException {
        checkFreeSpace(targetPath, 0);
    }

    protected void checkFreeSpace(File targetPath, long downloadedBytes) throws AutoUpdateServiceException {
        long usableBytes = targetPath.getUsableSpace();
        // Adds the bytes already downloaded, then rounds to two decimals of a GiB. For example,
        // 7,000,000,000 usable bytes and 0 downloaded gives 6.5193, rounded to 6.52, which is
        // below 7.0 and throws.
        double freeSpaceGb = Math.round((usableBytes + downloadedBytes) / (1024.0 * 1024.0 * 1024.0) * 100) / 100.0;
        alerter.l7info("autoupdate.check.free.space", freeSpaceGb, targetPath.getFreeSpace(), usableBytes, 7.0, downloadedBytes);
        if (freeSpaceGb < 7.0) {
            throw new AutoUpdateServiceException(Lang.get("autoupdate.not.enough.free.space", 7.0));
        }
    }

    protected static long sizeOfDownloads(File folder) {
        // Returns 0 when the folder is missing or is a plain file, so callers need not check
        // first.
        return folder.isDirectory() ? FileUtils.sizeOfDirectory(folder) : 0;
    }
}
