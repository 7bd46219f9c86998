/*
 * Runs a recovery request from an agent session as a background task, and returns its operation id
 * to the caller straight away. run stores an ItemRecoveryOperation in the session context's
 * operation map and queues the task. doRecover then converts the request paths, mounts AD when
 * needed, calls MsAdRecoveryService.recover and records the final status on the operation. In its
 * finally block it always unmounts, may close the session, and sends a completion event. The start
 * event, the completion event and the stop callback catch their own errors and only report them
 * through the alerter, so none of them can change the recovery outcome.
 */
package com.company.product.services.rts.msad.core.operations;

import com.company.product.api.plugin.features.itemrestore.call.RecoveryRequest;
import com.company.product.api.plugin.features.itemrestore.call.util.FilesystemObjectNameResolver;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.call.CloseContextRequest;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.rts.msad.core.MsAdRecoveryService;
import com.company.product.services.rts.msad.core.MsAdRecoveryServiceException;
import com.company.product.services.rts.msad.core.call.MsAdItemRecoveryRequest;
import com.company.product.services.rts.msad.core.call.MsAdItemRecoveryResponse;
import com.company.product.services.rts.msad.core.call.MsAdItemRecoveryResult;
import com.company.product.services.rts.msad.core.dto.MsAdRecoveryRequestDto;
import com.company.product.services.rts.msad.core.events.MsAdRecoveryCompleteEvent;
import com.company.product.services.rts.msad.core.events.MsAdRecoveryStartedEvent;
import com.company.product.services.rts.msad.core.model.MsAdUserInfo;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.events.dto.AgentSessionRequestDto;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.model.VirtualMountSessionContext;
import com.company.product.services.rts.rts.core.operations.AgentSessionCloseOperation;
import com.company.product.services.rts.util.RtsUtils;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * The fields taskExecutorService, alerter and gr, and the method getSessionContext, are inherited
 * from AbstractMsAdOperation.
 */
@Component
public class MsAdRecoveryOperation extends AbstractMsAdOperation {

    /**
     * Performs the mount, recover, unmount and stop-signal steps for this operation.
     */
    @Autowired
    private MsAdRecoveryService msAdRecoveryService;
    /**
     * Used by close to tear down the agent session synchronously and with force.
     */
    @Autowired
    private AgentSessionCloseOperation sessionCloseOperation;

    /**
     * Returns the operation id before any recovery work starts. Any failure while preparing or
     * queuing, including a session lookup failure, comes back wrapped in
     * RtsItemRecoveryServiceException.
     */
    public String run(final MsAdItemRecoveryRequest recoveryRequest) throws RtsItemRecoveryServiceException {
        try {
            final AgentSessionContext context = getSessionContext(recoveryRequest.getSessionUuid());
            final ItemRecoveryOperation operation = new ItemRecoveryOperation(false);
            // CIFS credentials from the session replace the request's own credentials only when
            // the session has some.
            if (context.getCifsCredentials() != null) {
                recoveryRequest.setCredentialDto(context.getCifsCredentials());
            }
            // The items are rewritten before the operation takes the request, so the queued task
            // sees the converted AD paths.
            recoveryRequest.setItems(MsAdRecoveryService.convertADPathList(context, recoveryRequest));
            operation.setRequest(recoveryRequest);

            // The operation is registered before queuing so its id can be found while the task
            // runs. If queuing throws, the entry is removed again so the map keeps no operation
            // that will never run.
            context.getOperations().put(operation.getId(), operation);
            try {
                createRecoveryTask(context, operation);
            } catch (final Throwable t) {
                context.getOperations().remove(operation.getId());
                throw t;
            }
            return operation.getId();
        } catch (final Throwable t) {
            throw new RtsItemRecoveryServiceException(t);
        }
    }

    private void createRecoveryTask(final AgentSessionContext context, final ItemRecoveryOperation operation) {
        // The lambda catches every Throwable, so a task failure only reaches the alerter and never
        // the caller of run.
        taskExecutorService.queue(Lang.get("services.rts.msad.recovery.task"), BasicAccountInfo.create(),
            (factory) -> {
                try {
                    doRecover(context, operation);
                } catch (final Throwable t) {
                    alerter.error(t);
                }
            }
        );
    }

    private void doRecover(AgentSessionContext context, ItemRecoveryOperation operation) {
        final MsAdItemRecoveryRequest request = (MsAdItemRecoveryRequest) operation.getRequest();
        // The start event goes out before setStarted, and an error while sending it does not stop
        // the recovery.
        notifyOnStart(operation.getId(), request, context);

        MsAdItemRecoveryResponse response = null;
        String operationReason = null;
        FlrConstants.OPERATION_STATUS operationStatus = FlrConstants.OPERATION_STATUS.RUNNING;
        try {
            operation.setStarted();
            // The stop callback is installed once the operation has started. It forwards a stop
            // only while the context reports that a recovery is in progress.
            setStopCallback(context, operation);

            FilesystemObjectNameResolver resolver = context.getVirtualMountSessionContext().getResolver();
            // Every item is converted with the flag set to true, but this list is used only in the
            // non-DIT branch.
            List<String> convertedPaths = new ArrayList<>(request.getItems().size());
            for (String path : request.getItems()) {
                convertedPaths.add(RtsUtils.convertPath(path, resolver, true, null));
            }
            // The database path is converted with the flag set to false, and a null path is left
            // as null.
            if (request.getDatabasePath() != null) {
                request.setDatabasePath(RtsUtils.convertPath(request.getDatabasePath(), resolver, false, null));
            }
            // In a non-DIT recovery the items become the converted list and AD may be mounted. In
            // a DIT recovery only items ending in ".dit" are kept and converted with false; for
            // example, ["x/ntds.dit", "x/edb.log"] becomes one converted path.
            if (!request.isDitRecovery()) {
                request.setItems(convertedPaths);
                MountAD(request);
            } else {
                request.setItems(request.getItems().stream().filter(n -> n.endsWith(".dit"))
                        .map(n -> RtsUtils.convertPath(n, resolver, false, null))
                        .collect(Collectors.toList()));
            }
            response = msAdRecoveryService.recover(context, request);
            alerter.l7info("services.rts.msad.response", response);

            // The stop flag is read after recover returns, so a successful run that was asked to
            // stop reports STOPPED even though the operation itself is marked succeeded.
            boolean wasStopped = operation.getRequest().isStop();
            if (response.isFailed()) {
                operationReason = response.getReason();
                operationStatus = FlrConstants.OPERATION_STATUS.FAILED;
                operation.setFailed().setReason(operationReason);
            } else {
                operationReason = operation.setSucceeded().getReason();
                operationStatus = wasStopped ? FlrConstants.OPERATION_STATUS.STOPPED : FlrConstants.OPERATION_STATUS.COMPLETED;
                // The user info list is attached to the operation only in the CHANGE password
                // mode. A null list throws inside the try block and turns the run into a failure.
                if (request.getUserPassword() == MsAdItemRecoveryRequest.USER_PASSWORD.CHANGE) {
                    saveResult(operation, response.getRecoveryResult());
                }
            }
        } catch (final Throwable t) {
            alerter.error(t);
            operationStatus = FlrConstants.OPERATION_STATUS.FAILED;
            // The reason is chosen in this order: the response's reason if a response exists,
            // otherwise the operation's own reason, and if that is still null, a description of
            // the throwable.
            operationReason = response == null ? operation.getReason() : response.getReason();
            if (operationReason == null) {
                operationReason = Utils.getDescription(t);
            }
            operation.setFailed().setReason(operationReason);
        } finally {
            // Unmount is always attempted, even when no mount took place, and its errors are only
            // logged.
            try {
                msAdRecoveryService.unmountAD(context);
            } catch (final Throwable t) {
                alerter.error(t);
            }
            // A failed run with a snapshot and ORIGINAL recovery type marks the snapshot for
            // revert and then closes. Any other failure also closes. A successful run in CHANGE
            // mode leaves the session open, and every other successful run closes it.
            if (operation.isFailed()
                    && context.isCreateSnapshot()
                    && request.getRecoveryType() == MsAdItemRecoveryRequest.RECOVERY_TYPE.ORIGINAL) {

                context.setRevertSnapshot(true);
                close(context);
            } else if (operation.isFailed() || request.getUserPassword() != MsAdItemRecoveryRequest.USER_PASSWORD.CHANGE) {
                close(context);
            }
            // The completion event is sent after any close, and it reports the final status and
            // reason.
            notifyOnCompletion(context.getVirtualMountSessionContext(), operationStatus, operation.getId(), operationReason);
        }
    }

    private void saveResult(ItemRecoveryOperation operation, List<MsAdUserInfo> recoveryResult) {
        // The list is copied into an array inside an MsAdItemRecoveryResult, which becomes the
        // operation's result.
        MsAdItemRecoveryResult result = new MsAdItemRecoveryResult(processRecoveryResult(recoveryResult));
        operation.setResult(result);
    }

    private MsAdUserInfo[] processRecoveryResult(List<MsAdUserInfo> result) {
        return result.toArray(new MsAdUserInfo[0]);
    }

    private boolean needToMountAD(final MsAdItemRecoveryRequest recoveryRequest) {
        // This equals "not a DIT recovery and isRecoveryOperationRestart is true"; mounting
        // happens only when both hold.
        return !(recoveryRequest.isDitRecovery() || !MsAdRecoveryService.isRecoveryOperationRestart(recoveryRequest));
    }

    private void MountAD(final MsAdItemRecoveryRequest recoveryRequest) throws MsAdRecoveryServiceException {
        if (needToMountAD(recoveryRequest)) {
            // The session context is looked up again by the request's session uuid instead of
            // reusing the context held by doRecover.
            msAdRecoveryService.mountAD(getSessionContext(recoveryRequest.getSessionUuid()), recoveryRequest.getDatabasePath());
        }
    }

    private void notifyOnStart(
            final String operationUuid, final MsAdItemRecoveryRequest recoveryRequest, final AgentSessionContext agentSessionContext) {
        // The event records the session DTO with OLR support and app scan fixed to true and the
        // app type set to MS_AD, together with the agent connection details.
        try {
            final VirtualMountSessionContext virtualMountSessionContext = agentSessionContext.getVirtualMountSessionContext();
            final String databasePath = resolveDatabasePath(recoveryRequest, virtualMountSessionContext);
            final String backupObjectName = resolveBackupObjectName(virtualMountSessionContext);
            alerter.eventInfo(
                EventConstants.SOURCE.RTS,
                new MsAdRecoveryStartedEvent(
                    agentSessionContext.getUuid(),
                    virtualMountSessionContext.getUuid(),
                    operationUuid,
                    new SessionRequestDto()
                        .setHvType(virtualMountSessionContext.getHvType())
                        .setTargetType(virtualMountSessionContext.getTargetType())
                        .setTargetId(virtualMountSessionContext.getTargetId())
                        .setSavePointId(virtualMountSessionContext.getSpId())
                        .setOlrSupport(true)
                        .setAppScan(true)
                        .setAppType(FlrConstants.APP_TYPE.MS_AD),
                    new AgentSessionRequestDto()
                        .setCredentialDto(agentSessionContext.getCredential())
                        .setInstance(agentSessionContext.getInstance())
                        .setVid(agentSessionContext.getVid())
                        .setIpAddress(agentSessionContext.getIpAddress())
                        .setPort(agentSessionContext.getPort())
                        .setCreateSnapshot(agentSessionContext.isCreateSnapshot()),
                    new MsAdRecoveryRequestDto(recoveryRequest).setDatabasePath(databasePath),
                    backupObjectName
                ));
        } catch (final Throwable t) {
            alerter.error(t);
        }
    }

    private String resolveDatabasePath(
            final MsAdItemRecoveryRequest recoveryRequest,
            final VirtualMountSessionContext virtualMountSessionContext) {

        // The path derived from the request's database path is preferred. resolveQuietly turns an
        // error into "", which fails hasText and leads to the discovery fallback.
        final String selected = resolveQuietly(() -> RtsUtils.getRelativeFilePath(recoveryRequest.getDatabasePath(), virtualMountSessionContext));
        if (StringUtils.hasText(selected)) {
            return selected;
        }
        // If discovery also yields no text, a warning is logged and that value ("" or null) is
        // still returned.
        final String discovered = resolveQuietly(() -> RtsUtils.getRelativeDatabasePath(virtualMountSessionContext));
        if (!StringUtils.hasText(discovered)) {
            alerter.l7warn("services.rts.msad.unknown.relative.database.path");
        }
        return discovered;
    }

    /**
     * Logs any Throwable from the step and returns "" in its place.
     */
    private String resolveQuietly(final Supplier<String> step) {
        try {
            return step.get();
        } catch (final Throwable t) {
            alerter.error(t);
            return "";
        }
    }

    private String resolveBackupObjectName(final VirtualMountSessionContext virtualMountSessionContext) {
        try {
            final BackupObject targetBackupObject = InventoryUtils.getExisting(
                    gr, InventoryTypeService.toVid(virtualMountSessionContext.getTargetType(), Long.valueOf(virtualMountSessionContext.getTargetId())));
            return targetBackupObject.getName();
        } catch (final Throwable t) {
            alerter.error(t);
            return Lang.get("common.na");
        }
    }

    private void notifyOnCompletion(
            final VirtualMountSessionContext virtualMountSessionContext,
            final FlrConstants.OPERATION_STATUS operationStatus,
            final String operationUuid,
            final String reason) {

        try {
            // The lookup is the same as in resolveBackupObjectName, but a failure here drops the
            // whole completion event, not just the name.
            final BackupObject targetBackupObject = InventoryUtils.getExisting(
                    gr, InventoryTypeService.toVid(virtualMountSessionContext.getTargetType(), Long.valueOf(virtualMountSessionContext.getTargetId())));
            alerter.event(
                operationStatus == FlrConstants.OPERATION_STATUS.FAILED ? PlatformEventConstants.SEVERITY.ERROR : PlatformEventConstants.SEVERITY.INFO,
                EventConstants.SOURCE.RTS,
                new MsAdRecoveryCompleteEvent(
                        operationUuid,
                        operationStatus,
                        reason,
                        targetBackupObject.getName())
            );
        } catch (final Throwable t) {
            alerter.error(t);
        }
    }

    private void setStopCallback(final AgentSessionContext context, final ItemRecoveryOperation operation) {
        final RecoveryRequest recoveryRequest = operation.getRequest();
        // The callback is stored on the request and does nothing unless the context reports that a
        // recovery is in progress.
        recoveryRequest.setStopCallback(() -> {
            if (context.isRecoveryInProgress()) {
                try {
                    msAdRecoveryService.sendStopSignal(context);
                } catch (final Throwable t) {
                    alerter.error(t);
                }
            }
        });
    }

    private void close(final AgentSessionContext context) {
        // setAsync(false) makes the close finish before doRecover goes on to send the completion
        // event.
        CloseContextRequest closeRequest = (CloseContextRequest) new CloseContextRequest<>()
                .setExplicitContext(context).setAccountInfo(BasicAccountInfo.create()).setForce(true).setAsync(false);
        try {
            // An error during close is logged and does not stop the completion event from being
            // sent.
            sessionCloseOperation.run(closeRequest);
        } catch (final Throwable t) {
            alerter.error(t);
        }
    }
}
