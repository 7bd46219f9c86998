/*
 * Shared base for backup and restore operations, holding injected services in protected fields and
 * helpers that subclasses call. The state check refuses to start while any backup or restore is
 * RUNNING or outside the master tenant. A synchronous export writes a bundle file, and a missing
 * result becomes a localized message built from the export state's failure reason. The remaining
 * helpers build a 0–100 progress listener, a localized lock owner and a timestamp-named zip path
 * in the temp storage folder.
 */
package com.company.product.services.util.maintenance.core.operations;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.selfbackup.core.SelfBackupService;
import com.company.product.services.selfbackup.core.SelfBackupServiceException;
import com.company.product.services.selfbackup.core.dto.SelfBackupState;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.maintenance.core.MaintenanceService;
import com.company.product.services.util.maintenance.core.MaintenanceServiceException;
import com.company.product.services.util.maintenance.core.call.CreateExportBundleRequest;
import com.company.product.services.util.maintenance.core.model.ExportState;
import com.company.product.services.util.operation.OperationService;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.storage.core.StorageFolderServiceException;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.RenderingUtils;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractOperation {
    @Autowired
    @Qualifier("AlerterSelfBackup")
    protected Alerter alerter;
    @Autowired
    protected SelfBackupService selfBackupService;
    @Autowired
    protected MaintenanceService maintenanceService;
    @Autowired
    protected OperationService operationService;
    @Autowired
    protected GenericResolver gr;
    @Autowired
    protected LockService lockService;
    @Autowired
    protected StorageFolderService storageFolderService;
    /**
     * Being static, this single monitor is shared by every instance of every subclass.
     */
    protected static final Object LOCK = new Object();

    /**
     * The RUNNING check comes first, so a running job is reported even outside the master tenant.
     * Both messages name the state's mode through resolveSubsystemName, so a mode other than
     * BACKUP or RESTORE throws FeatureNotSupportedException instead of the localized error.
     */
    protected void ensureValidStateForCreate() throws SelfBackupServiceException {
        //only one backup OR restore process can run at any point of time
        SelfBackupState s = selfBackupService.getStateCopy();

        if (SelfBackupState.STATE.RUNNING.equals(s.getState())) {
            String operationName = resolveSubsystemName(s.getMode());
            //backup or restore already running
            String message = Lang.get("selfbackup.already.running", operationName);
            throw new SelfBackupServiceException(message);
        }
        //ensure that we are in the master tenant
        boolean isMasterTenant = MultitenancyInfoService.isMasterTenant();
        if (!isMasterTenant) {
            //available on MT deployment
            String operationName = resolveSubsystemName(s.getMode());
            String message = Lang.get("selfbackup.not.mt", operationName);
            throw new SelfBackupServiceException(message);
        }
    }

    protected File runExportSystemAndGetExportBundleFile(final ProgressListener pl,
                                                         boolean isOnline)
            throws MaintenanceServiceException {
        // Delegates with a null protection password id.
        return runExportSystemAndGetExportBundleFile(pl, isOnline, null);
    }

    protected File runExportSystemAndGetExportBundleFile(final ProgressListener pl,
                                                         boolean isOnline,
                                                         Long protectionPasswordId)
            throws MaintenanceServiceException {
        // Any exception, including the one thrown below for a null bundle, is wrapped in
        // MaintenanceServiceException, so callers handle a single exception type.
        try {
            // The request targets a file and runs synchronously, so the bundle exists when the
            // call returns. The progress listener and online flag are forwarded unchanged.
            CreateExportBundleRequest cebr =
                    new CreateExportBundleRequest()
                            .setTarget(CreateExportBundleRequest.TARGET.FILE)
                            .setAsync(false)
                            .setOnline(isOnline)
                            .setProgressListener(pl)
                            .setClientTimeOffsetToUtc(null)
                            .setProtectionPasswordId(protectionPasswordId);
            //this should throw exception... but still
            File eb = maintenanceService.createExportBundle(cebr);
            // A null bundle is turned into an error whose text comes from the export state.
            if (eb == null) {
                throw new SelfBackupServiceException(resolveExportFailureMessage());
            }
            return eb;
        } catch (Exception ex) {
            throw new MaintenanceServiceException(ex);
        }
    }

    /**
     * Builds the text for a missing bundle. If reading the export state fails, the error goes to
     * the alerter and the reason stays null, so this method never throws from that read.
     */
    private String resolveExportFailureMessage() {
        String failureReason = null;
        try {
            ExportState es = maintenanceService.getExportState();
            if (es != null) {
                failureReason = es.getFailureReason();
            }
        } catch (Exception ex) {
            alerter.error(ex);
        }

        String m;
        // isBlank treats null, empty and whitespace-only alike. For example, a reason of "   "
        // yields the generic message, while "disk full" is passed into the detailed template.
        if (StringUtils.isBlank(failureReason)) {
            //just some common error message if no failure reason is known
            m = Lang.get("selfbackup.backup.system.no.eb");
        } else {
            //let's forward the detailed error message exactly, not to lose information
            m = Lang.get("selfbackup.backup.system.no.eb.reason", failureReason);
        }
        return m;

    }

    protected ProgressListener getProgressListener() {
        // The progress range runs from 0 to 100.
        return ProgressListener.create(0, 100, null);
    }

    /**
     * The action name is inserted into a localized template to label who holds the lock.
     */
    protected LockOwner toLockOwner(String actionName) {
        return LockOwner.create(Lang.get("selfbackup.backup.repo.lock.owner.base",
                                         actionName));
    }

    protected File createOutputFile() throws StorageFolderServiceException {
        DateTime dt = DatetimeUtils.getCurrentDatetime();
        //we use the timestamp only
        String fn = RenderingUtils.renderFilename(dt + ".zip", "-");
        // The file is only a path here and is not created. Failure to resolve the "temp" folder
        // propagates as StorageFolderServiceException.
        return new File(storageFolderService.getFolder("temp"), fn);
    }

    private String resolveSubsystemName(SelfBackupState.MODE mode) {
        String operationName;
        // Switching on a null mode throws NullPointerException before any case is reached.
        switch (mode) {
            case BACKUP:
                operationName = Lang.get("selfbackup.backup.system");
                break;
            case RESTORE:
                operationName = Lang.get("selfbackup.restore.system");
                break;
            default:
                throw new FeatureNotSupportedException("unsupported mode: " + mode);
        }
        return operationName;
    }

}
