/*
 * Manages disk mount sessions over backup recovery points. prepareDisks checks and refreshes the
 * backup repository, locks the savepoint, opens a virtual mount session and names its disks.
 * mountDisks then reserves transporter load and mounts the chosen disks onto an agent host,
 * collecting their mount paths. closeSession closes the session and calls unlockResources. State
 * is shared through DiskMountSessionContext, and the context's state and operations change under
 * context.getLOCK(). mountDisks depends on the session and request id that a successful
 * prepareDisks stores in the context.
 */
package com.company.product.services.rts.rts.core.session;

import com.company.product.api.plugin.features.itemrestore.call.CreateRestoreFromBackupSessionRequest;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.features.virtualmount.VirtualMountSession;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountOpenRequest;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountOpenResult;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountDisk;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountPartition;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.misc.progress.ItemProgressListener;
import com.company.product.api.services.recovery.call.MountDisksRequestDto;
import com.company.product.services.agent.AgentServiceConstants;
import com.company.product.services.backup.core.call.DiscoverBackupRepositoryRequest;
import com.company.product.services.backup.core.call.InterruptSpaceReclaimRequest;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.core.exception.RepositoryNotReadyException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.progress.DefaultStopListener;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.session.CommonSessionService;
import com.company.product.services.flr.core.session.SessionLoggingUtils;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.call.DiskMountResponse;
import com.company.product.services.rts.rts.core.events.DiskMountSessionClosedEvent;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.model.DiskMountSessionContext;
import com.company.product.services.rts.util.RtsUtils;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.core.call.AssignTransporterLoadResponse;
import com.company.product.services.transporter.core.call.AssignTransporterNonJobLoadRequest;
import com.company.product.services.transporter.core.dto.LoadDetailsRequestHolder;
import com.company.product.services.transporter.core.dto.RequestDescription;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.Utils;
import com.nakivo.nbr.controller.execution.ActionException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives every lookup of this bean from the Spring container a new instance instead
 * of one shared singleton.
 */
@Component
@Scope("prototype")
public class DiskMountSessionService extends CommonSessionService {

    @Autowired
    private EventRenderingService eventRenderingService;

    @Autowired
    protected SessionLoggingUtils sessionLoggingUtils;

    /**
     * Owner recorded on the savepoint locks taken by prepareDisks.
     */
    private static final LockOwner DEFAULT_LOCK_OWNER = LockOwner.create("RTS session service");
    /**
     * 2048 * 1024 * 1024 = 2,147,483,648 bytes; prepareDisks rejects a repository whose reported
     * free space is below this.
     */
    private static final Long MIN_FREE_SPACE = 2048L * 1024L * 1024L;//2 Gb
    /**
     * mountDisks compares an exception message with this exact text to replace it with a
     * connection message naming the VM or IP address.
     */
    private static final String CONNECTION_FAILED = "Connection cannot be established.";
    /**
     * Returned by mountDisks, whatever the underlying cause, when lockTransporter fails.
     */
    public static final String TRANSPORTER_LOAD_EXCEED_FAILED = "transporter load is exceeding the limit";
    public static final String PARTITION_NOT_MOUNTED = "Partition not mounted.";
    public static final String TRANSPORTER_INTERNAL_ERROR = "Transporter internal error";
    /**
     * Reported by prepareFailure in place of the generic prepare failure for malware scan
     * sessions.
     */
    public static final String RECOVERY_POINT_NOT_FOUND = "Recovery point not found";
    /**
     * Prefix match, so any partition type beginning with this text is exempt from the
     * all-partitions-mounted check.
     */
    private static final String LINUX_SWAP_PARTITION_TYPE = "linux-swap";

    /**
     * Moves the context from OPENING to ACTIVE and records the disk list as the operation's
     * result. On any Throwable it marks the context CLOSED, fails the operation, calls
     * unlockResources, and then rethrows as RtsItemRecoveryServiceException.
     */
    public void prepareDisks(DiskMountSessionContext context, ItemRecoveryOperation operation, ItemProgressListener progressListener) throws RtsItemRecoveryServiceException {
        String transporterName = null;
        try {
            // The state change happens under the context lock so that other threads reading the
            // context see the operation start and the OPENING state together.
            synchronized (context.getLOCK()) {
                operation.setStarted();
                context.setState(AbstractSessionContext.RECOVERY_SESSION_STATE.OPENING);
            }
            BackupObject bo = gr.get(BackupObject.class, context.getTargetId());
            Savepoint sp = gr.get(Savepoint.class, context.getSpId());
            backupService.assertSourceReady(bo, sp);
            BackupRepository br = backupRepositoryService.getActualBackupRepository(bo, sp);
            // The transporter name is captured early so that every later failure message,
            // including the ones built in the catch block, can name it; it stays null when no
            // repository was resolved.
            transporterName = br == null ? null : br.getTransporterHost().getName();

            if (bo == null) {
                throw new RtsItemRecoveryServiceException(Lang.get("services.rts.error.no.target.object"));
            }
            if (sp == null) {
                throw new RtsItemRecoveryServiceException(Lang.get("services.rts.error.no.target.sp"));
            }


            // A silent synchronous refresh of the repository runs first, and reattach then reloads
            // the entity so that the attachment and free-space checks below read the refreshed
            // state.
            backupService.discover(DiscoverBackupRepositoryRequest.buildSilentSyncRefresh(br));
            br = gr.reattach(br);
            if (!br.getStateInfo().getAttached()) {
                // A detached repository whose activity can be interrupted gets a space reclaim
                // interrupt tagged "flr", and a refused interrupt aborts the prepare. When the
                // activity cannot be interrupted, the method continues without an interrupt.
                if (br.getStateInfo().canBeInterrupted()) {
                    InterruptSpaceReclaimRequest request = new InterruptSpaceReclaimRequest().setBr(br).setReason("flr");
                    if (!backupService.interruptSpaceReclaim(request)) {
                        throw new RtsItemRecoveryServiceException(Lang.get("services.rts.error.br.not.attached"));
                    }
                }
            }
            // When no stats are present, the free-space check is skipped.
            if (br.getStats() != null && br.getStats().isFreeLowerAbs(MIN_FREE_SPACE)) {
                throw new RtsItemRecoveryServiceException(Lang.get("services.rts.error.br.free.space", br.getName()));
            }
            // The savepoint is locked before the plugin session is created; a locking failure
            // lands in the catch block, which calls unlockResources.
            lockSavepoint(context, bo, sp, DEFAULT_LOCK_OWNER);

            CreateRestoreFromBackupSessionRequest request = new CreateRestoreFromBackupSessionRequest(
                    PluginDtoHelperService.toPluginType(gr, br, false), bo.getUuid(), sp.getUuid(), null);

            VirtualMountSession session = getPluginRepositoryService().createVirtualMountSession(request);
            synchronized (context.getLOCK()) {
                // A fresh random id is stored in the context because mountDisks sends the same id
                // with its mount request.
                String requestId = UUID.randomUUID().toString();
                context.setRequestId(requestId);
                operation.setRequest(new VirtualMountOpenRequest(
                        false,
                        null,
                        progressListener,
                        requestId,
                        context.getBackupEncryptionInfo()
                        ).setParallelIscsiCommands(context.isMalwareScanSession())
                );
                // The operation is registered in the context by its id before the potentially long
                // prepare call, while the lock is held.
                context.getOperations().put(operation.getId(), operation);
            }
            // The cast is valid because the request was set to a VirtualMountOpenRequest just
            // above.
            VirtualMountOpenResult result = session.prepare((VirtualMountOpenRequest) operation.getRequest());

            if (result == null) {
                throw new RtsItemRecoveryServiceException(Lang.get("services.rts.diskmount.failure.prepare", transporterName));
            }

            VirtualMountDisk[] disks = result.getDisks();
            // sort disks so that phys are in end of list
            Arrays.sort(disks, (o1, o2) -> Boolean.compare(VirtualMountDisk.DISK_TYPE.PHY.equals(o1.getType()), VirtualMountDisk.DISK_TYPE.PHY.equals(o2.getType())));
            // Separate counters number the fallback names: index 0 for plain disks, 1 for LDM, 2
            // for LVM. For unnamed disks [LVM, basic, LVM], the names come from the lvm 1, disk 1
            // and lvm 2 templates. Disks that already have a name use no number.
            short[] diskCounter = {0, 0, 0};
            for (VirtualMountDisk disk : disks) {
                String diskName;
                if (disk.getName() != null && !disk.getName().isEmpty()) {
                    diskName = disk.getName();
                } else {
                    switch (disk.getType()) {
                        case LVM:
                            diskName = Lang.get("services.rts.lvm", ++diskCounter[2]);
                            break;
                        case LDM:
                            diskName = Lang.get("services.rts.ldm", ++diskCounter[1]);
                            break;
                        default:
                            diskName = Lang.get("services.rts.disk", ++diskCounter[0]);
                    }
                }
                disk.setName(diskName);
            }

            synchronized (context.getLOCK()) {
                // The session and the ACTIVE state are published together under the lock, and the
                // found count is the number of prepared disks (0 if the result has none).
                context.setVirtualMountSession(session).setState(AbstractSessionContext.RECOVERY_SESSION_STATE.ACTIVE);
                operation.setResult(result).setSucceeded().setFound(result.getDisks() == null ? 0 : result.getDisks().length);
            }
        } catch (Throwable t) {
            alerter.error(t);
            synchronized (context.getLOCK()) {
                context.setState(AbstractSessionContext.RECOVERY_SESSION_STATE.CLOSED);
                operation.setFailed().setReason(Utils.getDescription(t));
            }

            unlockResources(context);

            // Exceptions are mapped as follows: a repository-not-ready message passes through
            // unchanged, plugin and backup-service errors go through prepareFailure, and anything
            // else is wrapped whole.
            if (t instanceof RepositoryNotReadyException) {
                throw new RtsItemRecoveryServiceException(t.getMessage());
            } else if(t instanceof GenericException || t instanceof BackupServiceException) {
                throw prepareFailure(t, context.isMalwareScanSession(), transporterName);
            } else {
                throw new RtsItemRecoveryServiceException(t);
            }
        }
    }

    /**
     * Returns RECOVERY_POINT_NOT_FOUND only when a malware scan fails with a GenericException
     * whose message equals the transporter's missing-recovery-point message. Every other case gets
     * the localized prepare failure naming the transporter, which may be null.
     */
    RtsItemRecoveryServiceException prepareFailure(Throwable t, boolean malwareScan, String transporterName) {
        if (malwareScan && t instanceof GenericException &&
                ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_RP_MISSING.getMessage().equals(t.getMessage())) {
            return new RtsItemRecoveryServiceException(RECOVERY_POINT_NOT_FOUND);
        } else {
            return new RtsItemRecoveryServiceException(Lang.get("services.rts.diskmount.failure.prepare", transporterName));
        }
    }

    /**
     * Fills messageKey with two arguments. For VM connections these are the VM's name and the
     * localized source-object label of the context's hypervisor type. For IP connections they are
     * the address and a localized IP-address label. Any other connection type throws
     * FeatureNotSupportedException.
     */
    public String getConnectionErrorMessage(DiskMountSessionContext context, AgentSessionContext agentContext, String messageKey) {
        String reason;
        switch (agentContext.getConnectionType()) {
            case VM:
                VirtualMachine vm = (VirtualMachine) InventoryUtils.getExisting(gr, agentContext.getVid());
                String name = vm.getName();
                JobTypeDescriptor jobTypeDescriptor = eventRenderingService.describe(EventConstants.ACTIVITY.NONE, context.getHvType());
                String type = Lang.getString(jobTypeDescriptor.getSourceObject(false));
                reason = Lang.get(messageKey, name, type);
                break;
            case IP:
                reason = Lang.get(messageKey, agentContext.getIpAddress(), Lang.get("services.rts.diskmount.failure.ipaddress"));
                break;
            default:
                throw new FeatureNotSupportedException(Lang.get("services.rts.diskmount.failure.connection.type.not.supported", agentContext.getConnectionType()));
        }
        return reason;
    }

    /**
     * Most failures come back as a DiskMountResponse flagged as failed instead of being thrown. A
     * successful response carries the mount paths of the mounted partitions.
     */
    public DiskMountResponse mountDisks(DiskMountSessionContext context, AgentSessionContext agentContext, ItemProgressListener progressListener, MountDisksRequestDto mountDisksRequestDto) {
        try {
            BackupObject bo = gr.get(BackupObject.class, context.getTargetId());
            Savepoint sp = gr.get(Savepoint.class, context.getSpId());
            backupService.assertSourceReady(bo, sp);
            BackupRepository br = backupRepositoryService.getActualBackupRepository(bo, sp);
            try {
                // Transporter load is reserved before mounting. The ItemRecoveryServiceException
                // from lockTransporter is reported as a failure response, not propagated.
                lockTransporter(context, br.getTransporterHost(), bo);
            } catch (ItemRecoveryServiceException e) {
                alerter.error(e);
                return new DiskMountResponse(true, TRANSPORTER_LOAD_EXCEED_FAILED);
            }
            alerter.l7info("services.rts.opening.backup.session",
                    context.getUuid(), bo.getName(), sp.getUuid(), br.getName(), br.getUuid(), br.getTransporterHost().getHost(), agentContext.getIpAddress());
            VirtualMountSession session = context.getVirtualMountSession();

            // The agent host becomes the session's destination, so the disks are mounted there.
            TransporterHostInfo transporter = RtsUtils.createTransporterHostInfo(agentContext.getHostInfo());
            session.setDestination(transporter);
            // Uses the request id stored by prepareDisks and restricts the mount to the disks
            // selected in the request.
            VirtualMountOpenRequest request = new VirtualMountOpenRequest(
                    progressListener,
                    context.getRequestId(),
                    Arrays.asList(mountDisksRequestDto.getSelectedDisks()),
                    context.getBackupEncryptionInfo());
            VirtualMountOpenResult result = session.mount(request);
            VirtualMountDisk[] disks = result.getDisks();
            // An empty or null disk array is thrown as an error and converted to a failure
            // response by the catch below.
            if (Objects.isNull(disks) || disks.length == 0) {
                throw new RtsItemRecoveryServiceException(
                        Lang.get("services.rts.error.disks.not.mount"), AgentServiceConstants.REASON.GENERIC);
            }
            // The resolver produced while logging the mount result is kept in the context.
            context.setResolver(sessionLoggingUtils.logVirtualMountResult(result));
            List<String> volumes = new ArrayList<>();
            // Paths of mounted partitions are collected. When the check flag is set, the first
            // unmounted partition that is not swap returns a failure at once and discards the
            // collected paths. For example, partitions [mounted /mnt/a, unmounted linux-swap,
            // unmounted ntfs] fail at ntfs; without the flag, the result is [/mnt/a].
            for (VirtualMountDisk disk : disks) {
                for (VirtualMountPartition partition : disk.getPartitions()) {
                    String partitionType = partition.getType();
                    if (Objects.nonNull(partition.getMountPath()) && !partition.getMountPath().isEmpty()) {
                        volumes.add(partition.getMountPath());
                    } else {
                        if (mountDisksRequestDto.isCheckAllPartitionsMounted() && !partitionType.startsWith(LINUX_SWAP_PARTITION_TYPE)) {
                            return new DiskMountResponse(true, Lang.get("services.rts.diskmount.failure.partition.not.mount"));
                        }
                    }
                }
            }
            return new DiskMountResponse(volumes);

        } catch (Throwable t) {
            alerter.error(t);
            String reason = null;
            // Only an exact match of CONNECTION_FAILED is rewritten; every other message is
            // returned as is.
            if (CONNECTION_FAILED.equals(t.getMessage())) {
                reason = getConnectionErrorMessage(context, agentContext, "services.rts.diskmount.failure.connection");
            }

            return new DiskMountResponse(true, reason == null ? t.getMessage() : reason);
        }
    }

    /**
     * Closes the session if one was opened and then emits a session-closed event. If closing
     * throws, the event is skipped and the error is wrapped. unlockResources runs in every case.
     */
    public void closeSession(DiskMountSessionContext context) throws RtsItemRecoveryServiceException {
        try {
            if (context.getVirtualMountSession() != null) {
                context.getVirtualMountSession().close();
            }
            alerter.eventInfo(EventConstants.SOURCE.RTS, new DiskMountSessionClosedEvent(context.getUserSessionId(), context.getUuid()));
        } catch (Throwable t) {
            throw new RtsItemRecoveryServiceException(t);
        } finally {
            unlockResources(context);
        }
    }

    /**
     * Malware scan sessions take a processing lock with the GRANULAR_RECOVERY reason, and other
     * sessions take a guest item recovery lock. The locks are stored in the context before the
     * assertion, so the context still holds them when the assertion throws and prepareDisks' catch
     * calls unlockResources.
     */
    private void lockSavepoint(DiskMountSessionContext context, BackupObject backupObject, Savepoint sp, LockOwner lockOwner) throws BackupServiceException, LockServiceException {
        if (context.isMalwareScanSession()) {
            LockContainer scanLocks = backupService.lockSavepointForProcessing(sp, backupObject, lockOwner,
                    false, false, LockingConstants.LOCK_REASON.GRANULAR_RECOVERY);
            context.setLocks(scanLocks);
            LockUtils.assertLocked(scanLocks);
        } else {
            LockContainer locks = backupService.lockSavepointForGuestItemRecoverySession(sp, backupObject, lockOwner);
            context.setLocks(locks);
            assertGuestItemRecoverySessionLockGranted(locks);
        }
    }

    /**
     * Requests one GENERIC_TASK load unit on the given transporter as a non-job load, titled with
     * the backup object's name. The method throws ItemRecoveryServiceException when the request
     * fails or is not SATISFIED, and otherwise stores the load request id in the context.
     */
    private void lockTransporter(AbstractSessionContext context, TransporterHost transporter, BackupObject backupObject) throws ItemRecoveryServiceException {
        Map<Long, LoadDetailsRequestHolder> mapLoad = new HashMap<>();

        // The map is keyed by transporter id, and only this one transporter is included.
        mapLoad.put(transporter.getId(), new LoadDetailsRequestHolder(CollectionUtils.map(
                TransporterHost.LOAD_TYPE.GENERIC_TASK, 1
        )));
        StopListener transportLoadStopListener = new DefaultStopListener() {
            @Override
            public boolean isStopped() {
                // never reports the load request as stopped
                return false;
            }
        };

        AssignTransporterNonJobLoadRequest loadRequest = new AssignTransporterNonJobLoadRequest(
                mapLoad,
                11, transportLoadStopListener,
                new RequestDescription(Lang.get("services.flr.transporter.load.title", backupObject.getName()), backupObject.getId()),
                false);
        AssignTransporterLoadResponse loadResponse;
        try {
            // Transporter service failures are wrapped, so callers handle a single exception type.
            loadResponse = transporterService.assignTransporterNonJobLoad(loadRequest);
        } catch (TransporterServiceException e) {
            throw new ItemRecoveryServiceException(e);
        }
        // Any result other than SATISFIED counts as failure and is reported with the transporter's
        // name.
        if (loadResponse.getResult() != AssignTransporterLoadResponse.RESULT.SATISFIED) {
            throw new ItemRecoveryServiceException(Lang.get("services.rts.diskmount.failure.transporter.load", transporter.getName()));
        }

        // The load request id is kept in the context, and the log line below reads it back from
        // there.
        context.setTransporterLoadRequestId(loadResponse.getRequestId());

        alerter.l7info("services.flr.transporter.load.satisfied", context.getTransporterLoadRequestId());
    }
}
