/*
 * Exposes disk-mount recovery as remoting API calls, each requiring the disk-mount permission and
 * each checking its arguments before delegating to RtsItemRecoveryService. A session is opened
 * with createSession, which returns the session UUID and operation id that the polling methods
 * (getState, getOperationStatus, getPrepareDiskResult) take, and it is ended with closeSession.
 * mountDisks alone does its work on a queued background task, first narrowing the selected disks
 * through a malware scan when the request asks for one. Service failures are wrapped in
 * RtsItemRecoveryException for the caller, except in mountDisks, where they go to the alerter.
 */
package com.company.product.services.rts.rts.facade;

import static com.company.product.services.core.facade.DtoHelperService.convertTo;
import static com.company.product.utils.ValidationUtils.assertNotEmpty;
import static com.company.product.utils.ValidationUtils.assertNotNull;
import static com.company.product.utils.ValidationUtils.assertValidId;

import com.company.product.api.constants.ApiConstants.RECOVERY_OPERATION_STATE;
import com.company.product.api.constants.ApiConstants.RECOVERY_SESSION_STATE;
import com.company.product.api.plugin.features.itemrestore.call.RecoveryRequest;
import com.company.product.api.services.recovery.DiskMountRecoveryManagement;
import com.company.product.api.services.recovery.RtsItemRecoveryException;
import com.company.product.api.services.recovery.call.CreateRequestDto;
import com.company.product.api.services.recovery.call.MountDisksRequestDto;
import com.company.product.api.services.recovery.call.PrepareDisksResponse;
import com.company.product.api.services.recovery.dto.OpenSessionResultDto;
import com.company.product.api.services.recovery.dto.OperationStatusDto;
import com.company.product.api.services.recovery.dto.SessionStateDto;
import com.company.product.api.services.scanserver.dto.MalwareDetectionDto;
import com.company.product.constants.CommonConstants.HvType;
import com.company.product.constants.ResourceConstants.TYPE;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.flr.core.call.CloseRequest;
import com.company.product.services.flr.core.call.OpenResponse;
import com.company.product.services.flr.core.call.ProlongResponse;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.model.OperationStatus;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.ransomware.scanserver.core.ScanServerService;
import com.company.product.services.ransomware.scanserver.core.call.ExecuteDiskScanResponse;
import com.company.product.services.rts.rts.core.RtsItemRecoveryService;
import com.company.product.services.rts.rts.core.call.VirtualMountRequest;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * {@link RtsItemRecoveryService} is designed to mount disk from remote source.
 */
@Service
@RemotingApiAction(DiskMountRecoveryManagement.class)
public class DiskMountRecoveryFacade implements DiskMountRecoveryManagement {

    @Autowired
    private RtsItemRecoveryService rtsItemRecoveryService;

    /**
     * Receives errors from the background mount task, which has no caller to throw them to.
     */
    @Autowired
    @Qualifier("AlerterFlr")
    private Alerter alerter;

    /**
     * Used only by mountDisks, and only when the request carries malware detection settings.
     */
    @Autowired
    private ScanServerService scanServerService;

    /**
     * Queues the mount work so that mountDisks returns as soon as the task is queued.
     */
    @Autowired
    protected TaskExecutorService taskExecutorService;


    @RemotingApiMethod
    @Override
    @Secured("PERMISSION_RUN_DISK_MOUNT")
    public OpenSessionResultDto createSession(final CreateRequestDto request) throws RtsItemRecoveryException {
        // Each assertion passes the failing field name as the message argument, so the client sees
        // which of request, hvType, type, id or spId was missing or invalid.
        assertNotNull(request, "common.error.empty.value", "request");
        assertNotNull(request.getHvType(), "common.error.empty.value", "request.hvType");
        assertNotNull(request.getType(), "common.error.empty.value", "request.type");
        assertValidId(request.getId(), "common.error.valid.id", "request.id");
        assertValidId(request.getSpId(), "common.error.valid.id", "request.spId");

        //assert supported type
        final TYPE targetType = convertTo(TYPE.class, request.getType());
        // The type and id are combined into a virtual id so that the inventory helpers can
        // classify the source. Only backups and VMs pass. This exception is thrown outside the try
        // block, so it reaches the caller unwrapped.
        final String targetVid = InventoryTypeService.toVid(targetType, request.getId());
        if (!InventoryTypeService.isBackup(targetVid) && !InventoryTypeService.isVm(targetVid)) {
            throw new FeatureNotSupportedException("unsupported source type " + targetVid);
        }

        try {
            // The user session id comes from the current authenticated caller. The type is
            // converted again from the request and gives the same value as targetType. async is
            // false here, while closeSession sends true.
            final VirtualMountRequest virtualMountRequest = new VirtualMountRequest()
                    .setHvType(convertTo(HvType.class, request.getHvType()))
                    .setUserSessionId(AuthenticationInfoService.getUserSessionId())
                    .setType(convertTo(TYPE.class, request.getType()))
                    .setId(request.getId())
                    .setSpId(request.getSpId())
                    .setSpEncryptionPasswordId(request.getSpEncryptionPasswordId())
                    .setAsync(false);
            final OpenResponse response = rtsItemRecoveryService.createDiskMountSession(virtualMountRequest);
            // Only the session UUID and operation id of the service response are returned to the
            // client.
            return new OpenSessionResultDto(response.getSessionUuid(), response.getOperationId());
        } catch (Throwable t) {
            // Any Throwable from building the request or from the service, runtime errors
            // included, reaches the remoting caller as RtsItemRecoveryException.
            throw new RtsItemRecoveryException(t);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_RUN_DISK_MOUNT")
    public void closeSession(final String sessionUuid) throws RtsItemRecoveryException {
        // Closing needs only the UUID. An empty or null UUID fails here, before any service call.
        assertNotEmpty(sessionUuid, "common.error.empty.value", "sessionUuid");

        try {
            final CloseRequest request = (CloseRequest) new CloseRequest()
                    .setSessionUuid(sessionUuid)
                    .setAsync(true);
            rtsItemRecoveryService.closeDiskMountSession(request);
        } catch (Throwable t) {
            throw new RtsItemRecoveryException(t);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_RUN_DISK_MOUNT")
    public void mountDisks(MountDisksRequestDto request) {
        // request itself is not null-checked, so a null request fails with NullPointerException
        // here rather than with a validation message.
        assertNotEmpty(request.getAgentSession(), "common.error.empty.value", "agentSession");
        assertNotEmpty(request.getDiskMountSession(), "common.error.empty.value", "diskMountSession");
        assertNotEmpty(request.getSelectedDisks(), "common.error.empty.value", "selectedDisks");

        // Everything inside the lambda runs later on the task executor. Scan or mount failures are
        // therefore never thrown back to the client of this method.
        taskExecutorService.queue(Lang.get("services.rts.recovery.task"), BasicAccountInfo.create(), (f) -> {
            try {
                final MalwareDetectionDto malwareDetectionDto = request.getMalwareDetectionDto();
                // Without detection settings the disks are mounted exactly as selected.
                if (malwareDetectionDto != null) {
                    // The scan gets a fresh operation with an empty RecoveryRequest, not one tied
                    // to the disk mount session.
                    ItemRecoveryOperation operation =
                            new ItemRecoveryOperation(false).setRequest(new RecoveryRequest());
                    ExecuteDiskScanResponse response = scanServerService.processScanDisks(request, operation);
                    // A null response or null fields leave the request unchanged. A non-null
                    // reason is recorded on the request, and a non-null disk list replaces the
                    // selection; for example, three selected disks with two returned mounts only
                    // those two.
                    if (response != null) {
                        if (response.getReason() != null) {
                            request.setMalwareDetectionFailedReason(response.getReason());
                        }
                        if (response.getDisksToMount() != null) {
                            request.setSelectedDisks(response.getDisksToMount());
                        }
                    }
                }

                // Mounting uses the request as changed above, so the scan's filtering and failure
                // reason reach the mount service.
                rtsItemRecoveryService.mountDisks(request);
            } catch (Throwable t) {
                // The error is only alerted; the task ends and nothing is retried.
                alerter.error(t);
            }
        });
    }

    @RemotingApiMethod(disableBuffering = true)
    @Secured("PERMISSION_RUN_DISK_MOUNT")
    public SessionStateDto getState(String sessionUuid) throws RtsItemRecoveryException {
        assertNotEmpty(sessionUuid, "common.error.empty.value", "sessionUuid");
        try {
            // A session the service reports as not existing yields null for the client instead of
            // an exception.
            ProlongResponse response = rtsItemRecoveryService.getStateAndProlong(sessionUuid);
            if (!response.isExists()) {
                return null;
            }
            return new SessionStateDto(convertTo(RECOVERY_SESSION_STATE.class, response.getState()));
        } catch (Throwable t) {
            throw new RtsItemRecoveryException(t);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_RUN_DISK_MOUNT")
    public OperationStatusDto getOperationStatus(String sessionUuid, String operationId) throws RtsItemRecoveryException {
        assertNotEmpty(sessionUuid, "common.error.empty.value", "sessionUuid");
        assertNotEmpty(operationId, "common.error.empty.value", "operationId");
        try {
            // A null status is passed through as null. Otherwise the fields are copied one by one,
            // and only the state is converted to the API enum.
            OperationStatus status = rtsItemRecoveryService.getOperationState(sessionUuid, operationId);
            if (status == null) {
                return null;
            }
            return new OperationStatusDto()
                    .setId(status.getOperationId())
                    .setState(convertTo(RECOVERY_OPERATION_STATE.class, status.getState()))
                    .setReason(status.getReason())
                    .setProgress(status.getProgress())
                    .setFound(status.getFound());
        } catch (Throwable t) {
            throw new RtsItemRecoveryException(t);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_RUN_DISK_MOUNT")
    public PrepareDisksResponse getPrepareDiskResult(String sessionUuid, String operationId) throws RtsItemRecoveryException {
        assertNotEmpty(sessionUuid, "common.error.empty.value", "sessionUuid");
        assertNotEmpty(operationId, "common.error.empty.value", "operationId");
        try {
            // The service result is returned as is, with no DTO conversion.
            return rtsItemRecoveryService.getDiskMountResult(sessionUuid, operationId);
        } catch (Throwable t) {
            throw new RtsItemRecoveryException(t);
        }
    }

}
