/*
 * Queues an export of chosen files from a file-level recovery session to a CIFS or NFS share, then
 * runs it as a background task. run only queues the task. doExport does its checks and builds the
 * plugin request under the session lock, registers the operation and raises a start event, waits
 * until the session is free, then calls exportToShare. On success, stop or failure it raises a
 * completion event, and sessions without OLR support are closed. The session lock guards the
 * operation state and the session's running flag, which checkRunningOperation sets and doExport
 * clears.
 */
package com.company.product.services.flr.core.operations;

import com.company.product.api.plugin.features.flr.FlrSession;
import com.company.product.api.plugin.features.flr.call.FlrExportRequest;
import com.company.product.api.plugin.features.itemrestore.call.util.DownloadProgressListener;
import com.company.product.api.plugin.features.repository.model.PluginCifsFolder;
import com.company.product.api.plugin.features.repository.model.PluginFolder;
import com.company.product.api.plugin.features.repository.model.PluginNfsFolder;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.exportbackup.ExportBackupConstants;
import com.company.product.services.exportbackup.core.ExportBackupUtils;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.call.ItemExportRequest;
import com.company.product.services.flr.core.events.RecoveryExportCompletedEvent;
import com.company.product.services.flr.core.events.RecoveryExportStartedEvent;
import com.company.product.services.flr.core.events.dto.ExportRequestDto;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;
import com.company.product.services.flr.core.integration.RecoveryIntegration;
import com.company.product.services.flr.core.model.FlrSessionContext;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.rts.rts.core.operations.AbstractSessionCloseOperation;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.settings.core.SettingsService;
import com.nakivo.nbr.controller.execution.StoppedActionException;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Spring bean; the session close operation arrives through setter injection so that
 * getSessionCloseOperation can hand it to the closeable-operation contract used by closeSession
 * and closeIfPending.
 */
@Component
public class FileExportOperation extends AbstractItemRecoveryOperation<FlrSessionContext, FlrSession>
        implements CloseableItemRecoveryOperation<FlrSessionContext, FlrSession> {

    private FlrSessionCloseOperation flrSessionCloseOperation;

    @Autowired
    private BackupService backupService;

    @Autowired
    private BackupRepositoryService backupRepositoryService;

    /**
     * The qualifier picks the bean named SettingsService, which is read only by isRawModeEnabled.
     */
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    public void setFlrSessionCloseOperation(FlrSessionCloseOperation flrSessionCloseOperation) {
        this.flrSessionCloseOperation = flrSessionCloseOperation;
    }

    @Override
    public AbstractSessionCloseOperation<FlrSessionContext, FlrSession> getSessionCloseOperation() {
        return flrSessionCloseOperation;
    }

    /**
     * Returns as soon as the task is queued, not when the export ends. Errors inside the task,
     * including ItemRecoveryServiceException from doExport, only reach alerter.error; only a
     * failure while queuing is wrapped and thrown to the caller.
     */
    public void run(final FlrSessionContext context, final ItemExportRequest request) throws ItemRecoveryServiceException {
        try {
            // Only the CIFS location picks the CIFS task name; any other location, including null,
            // gets the NFS name.
            String displayName = ItemExportRequest.LOCATION.CIFS.equals(request.getLocation()) ?
                    "services.flr.export.cifs.task" : "services.flr.export.nfs.task";
            taskExecutorService.queue(Lang.get(displayName), BasicAccountInfo.create(), factory -> {
                try {
                    doExport(context, request);
                } catch (Throwable th) {
                    alerter.error(th);
                }
            });
        } catch (Throwable t) {
            throw new ItemRecoveryServiceException(t);
        }
    }

    private void doExport(FlrSessionContext sessionContext, ItemExportRequest request) throws ItemRecoveryServiceException {
        // Created once on the task thread and reused for every close attempt below.
        BasicAccountInfo accountInfo = BasicAccountInfo.create();
        ItemRecoveryOperation operation = new ItemRecoveryOperation(false);
        // Stays true unless closeSession returns normally, so the finally block calls
        // closeIfPending only when this method did not close the session itself: OLR sessions and
        // failed closes.
        boolean tryPendingClosing = true;
        try {
            alerter.l7info("services.flr.before.export", sessionContext.getUuid(), request.toString());
            // Session-level CIFS credentials, when present, replace whatever credential the
            // request carried, and createPluginFolder then reads them.
            if (sessionContext.getCifsCredentials() != null) {
                request.setCredentialDto(sessionContext.getCifsCredentials());
            }
            FlrExportRequest flrExportRequest;
            // The activity check, source check, request build and registration in the operations
            // map all happen while holding the session lock, so other code synchronizing on it
            // sees either none of them or all of them.
            synchronized (sessionContext.getLOCK()) {
                assertActive(sessionContext);
                BackupObject bo = InventoryUtils.get(gr, request.getBoVid());
                Savepoint sp = InventoryUtils.get(gr, ResourceConstants.TYPE.SAVEPOINT, sessionContext.getSpId());
                backupService.assertSourceReady(bo, sp);
                BackupRepository br = backupRepositoryService.getActualBackupRepository(bo, sp);
                // Transporter flag and name are stored on the request because
                // getCommonFailedReason reads them to word a failure; a failure before this line
                // uses whatever values the request already held.
                request.setLinuxTransporter(br.getTransporterHost().isLinuxTransporter());
                request.setTransporterName(br.getTransporterHost().getName());
                // checkRunningOperation loops only while isStarted is true, so the operation must
                // be marked started before that call.
                operation.setStarted();
                // Each time the listener is invoked it calls setStarted again, under the same
                // session lock as the other state changes.
                DownloadProgressListener downloadProgressListener = () -> {
                    synchronized (sessionContext.getLOCK()) {
                        operation.setStarted();
                    }
                };
                flrExportRequest = new FlrExportRequest()
                        .setResolver(sessionContext.getResolver())
                        .setFolder(createPluginFolder(request))
                        .setPaths(request.getPaths())
                        .setResultingFilename(request.getResultingFilename())
                        .setListener(downloadProgressListener);
                // Raw mode is read from settings each time a request is built, so a settings
                // change affects the next export.
                applyRawMode(flrExportRequest);
                operation.setRequest(flrExportRequest);
                notifyOnStart(operation.getId(), sessionContext, request);
                sessionContext.getOperations().put(operation.getId(), operation);
            }
            // Called outside the lock because it sleeps between checks; it takes the lock only
            // briefly to claim the running flag, and throws StoppedActionException if the request
            // is stopped while waiting.
            checkRunningOperation(sessionContext, operation);
            try {
                sessionContext.getSession().exportToShare(flrExportRequest);
            } finally {
                synchronized (sessionContext.getLOCK()) {
                    sessionContext.setRunningOperation(false);
                }
            }
            operation.setSucceeded();
            // exportToShare can return normally for a stopped request; the request's stop flag
            // then turns the status into STOPPED instead of COMPLETED.
            FlrConstants.OPERATION_STATUS operationStatus = operation.getRequest().isStop() ?
                    FlrConstants.OPERATION_STATUS.STOPPED : FlrConstants.OPERATION_STATUS.COMPLETED;
            notifyOnCompletion(operation.getId(), operationStatus, sessionContext, operation.getReason());
            // Sessions with OLR support stay open for later operations. A failed close is only
            // logged, so the completed export is not reported a second time as failed.
            if (!sessionContext.isOlrSupport()) {
                try {
                    closeSession(sessionContext, accountInfo, false, true);
                    tryPendingClosing = false;
                } catch (Throwable t1) {
                    alerter.error(t1);
                }
            }
        } catch (Throwable t) {
            // Searches the whole cause chain for exactly StoppedActionException. For example, an
            // ItemRecoveryServiceException wrapping one counts as a stop and not a failure.
            boolean wasStopped = ExceptionUtils.indexOfThrowable(t, StoppedActionException.class) != -1;
            synchronized (sessionContext.getLOCK()) {
                if (wasStopped) {
                    // A stop is recorded as succeeded, reported as STOPPED, and not rethrown, so
                    // the task ends without an error alert.
                    operation.setSucceeded();
                } else {
                    // The reason combines the exception with the transporter and share path set on
                    // the request.
                    operation.setFailed().setReason(getCommonFailedReason(t, request));
                }
            }
            FlrConstants.OPERATION_STATUS status = wasStopped ?
                    FlrConstants.OPERATION_STATUS.STOPPED : FlrConstants.OPERATION_STATUS.FAILED;
            notifyOnCompletion(operation.getId(), status, sessionContext, operation.getReason());
            // Same close rule as the success path; a close failure is only logged so that the
            // original export exception still reaches the throw below.
            if (!sessionContext.isOlrSupport()) {
                try {
                    closeSession(sessionContext, accountInfo, false, true);
                    tryPendingClosing = false;
                } catch (Throwable t1) {
                    alerter.error(t1);
                }
            }
            if (!wasStopped) {
                throw new ItemRecoveryServiceException(t);
            }
        } finally {
            if (tryPendingClosing) {
                closeIfPending(sessionContext, accountInfo);
            }
        }
    }

    // Waits until no other operation runs in the session, then marks the session as busy.
    public static void checkRunningOperation(FlrSessionContext context, ItemRecoveryOperation operation)
            throws StoppedActionException {
        // Sleeps before each check, so even an idle session is claimed only after 15000 ms. If
        // another operation holds the flag from 0 to 40 s, checks run at 15, 30 and 45 s and the
        // claim happens at 45 s. An interrupt restores the flag and the loop goes on. When
        // isStarted is false on entry, the method returns without claiming the session.
        while (operation.isStarted()) {
            try {
                Thread.sleep(15000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (operation.getRequest().isStop()) {
                throw new StoppedActionException();
            }
            synchronized (context.getLOCK()) {
                if (!context.isRunningOperation()) {
                    context.setRunningOperation(true);
                    break;
                }
            }
        }
    }

    boolean isRawModeEnabled() {
        // Defaults to false when the setting is absent.
        return settingsService.getBooleanValue("system.flr.recover.raw.files.to.custom.location", false);
    }

    void applyRawMode(final FlrExportRequest flrExportRequest) {
        flrExportRequest.setRawMode(isRawModeEnabled());
    }

    private String getCommonFailedReason(Throwable exportException, ItemExportRequest request) {
        // Maps between the two location enums by constant name, so both must share names; valueOf
        // throws IllegalArgumentException for a name missing from the target enum.
        ExportBackupConstants.LOCATION location = ExportBackupConstants.LOCATION.valueOf(request.getLocation().name());
        return ExportBackupUtils.getReasonTextByErrorCode(exportException, request.getTransporterName(), request.getPath(),
                location, request.isLinuxTransporter(), ExportBackupConstants.EXPORT_TYPE.FILE_EXPORT);
    }

    private PluginFolder createPluginFolder(ItemExportRequest request) {
        // Only CIFS carries a user name and password; every other location becomes an NFS folder
        // built from path and advanced options alone.
        if (ItemExportRequest.LOCATION.CIFS.equals(request.getLocation())) {
            String userName, password;
            // When the credential has an id, the user name and password come from the stored
            // Credential with that id and the request's inline values are ignored. Without an id,
            // the inline values are used as given. A CIFS request therefore needs a non-null
            // credential.
            if (request.getCredentialDto().getId() != null) {
                final Credential dbCredential = gr.get(Credential.class, request.getCredentialDto().getId());
                userName = dbCredential.getUsername();
                password = dbCredential.getPassword();
            } else {
                userName = request.getCredentialDto().getUsername();
                password = request.getCredentialDto().getPassword();
            }

            return new PluginCifsFolder(request.getPath(), userName, password, request.getAdvancedOptions());
        }
        return new PluginNfsFolder(request.getPath(), request.getAdvancedOptions());
    }

    private void notifyOnStart(final String operationUuid, final FlrSessionContext sessionContext, final ItemExportRequest request) {
        try {
            @SuppressWarnings("unchecked")
            RecoveryIntegration integration = integrationLocatorService.getIntegrations(RecoveryIntegration.class)
                    .get(sessionContext.getApplicationType() == null ? FlrConstants.APP_TYPE.NONE : sessionContext.getApplicationType());
            String recoveryTypeName = integration.getApplicationTypeEventDisplayName();
            BackupObject targetBackupObject = InventoryUtils.getExisting(gr, InventoryTypeService.toVid(sessionContext.getTargetType(),
                    sessionContext.getTargetId()));
            alerter.eventInfo(EventConstants.SOURCE.FLR, new RecoveryExportStartedEvent(
                    sessionContext.getUuid(), operationUuid,
                    new SessionRequestDto()
                            .setHvType(sessionContext.getHvType())
                            .setTargetType(sessionContext.getTargetType())
                            .setTargetId(sessionContext.getTargetId())
                            .setSavePointId(sessionContext.getSpId())
                            .setOlrSupport(sessionContext.isOlrSupport())
                            .setAppScan(sessionContext.getAppScan())
                            .setAppType(sessionContext.getApplicationType())
                            .setProxyTransporterVid(sessionContext.getProxyTransporterVid()),
                    new ExportRequestDto()
                            .setLocation(request.getLocation())
                            .setSessionUuid(request.getSessionUuid())
                            .setBoVid(request.getBoVid())
                            .setPaths(request.getOriginPaths())
                            .setPath(request.getPath())
                            .setCredentialDto(request.getCredentialDto())
                            .setAdvancedOptions(request.getAdvancedOptions())
                            .setResultingFilename(request.getResultingFilename())
                            .setClientTimeOffsetToUtc(request.getClientTimeOffsetToUtc())
                            .setPathObjects(request.getPathObjects()),
                    AbstractRequest.INITIATOR.USER, recoveryTypeName, targetBackupObject.getName()));
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    private void notifyOnCompletion(final String operationUuid, final FlrConstants.OPERATION_STATUS operationStatus,
                                    final FlrSessionContext sessionContext, final String reason) {
        try {
            @SuppressWarnings("unchecked")
            RecoveryIntegration integration = integrationLocatorService.getIntegrations(RecoveryIntegration.class)
                    .get(sessionContext.getApplicationType() == null ? FlrConstants.APP_TYPE.NONE : sessionContext.getApplicationType());
            String recoveryTypeName = integration.getApplicationTypeEventDisplayName();
            BackupObject targetBackupObject = InventoryUtils.getExisting(gr, InventoryTypeService.toVid(sessionContext.getTargetType(),
                    sessionContext.getTargetId()));
            // Only FAILED raises an ERROR-severity event; COMPLETED and STOPPED are reported as
            // INFO.
            alerter.event(operationStatus == FlrConstants.OPERATION_STATUS.FAILED ?
                            PlatformEventConstants.SEVERITY.ERROR : PlatformEventConstants.SEVERITY.INFO,
                    EventConstants.SOURCE.FLR, new RecoveryExportCompletedEvent(operationUuid, operationStatus, reason,
                            recoveryTypeName, targetBackupObject.getName()));
        } catch (Throwable t) {
            alerter.error(t);
        }
    }
}
