/*
 * Post-run action that unloads or moves cartridges left in drives after a tape job. There are
 * three paths. Backup copy to tape goes through the coordinator's resource states and ejects once
 * per distinct drive. Recovery-from-tape jobs unload each recorded recovery target back to its
 * original slot while holding locks. Other jobs eject the single TapeCartridgeExecutionOrderState.
 * Whatever the outcome, the finally block releases the recovery device locks held in the execution
 * order state and clears its recovery targets.
 */
package com.company.product.services.job.run.processing.action.job.tape;

import static com.company.product.services.tape.cartridge.core.model.TapeCartridge.OPERATING_STATUSES;
import static com.company.product.services.util.lock.model.LockRequest.exclusive;
import static com.company.product.services.util.lock.model.LockRequest.shared;
import static com.company.product.utils.CollectionUtils.arl;
import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.core.model.Drive;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.tape.device.drive.core.TapeDriveService;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.tape.device.library.core.TapeLibraryOperationService;
import com.company.product.services.tape.device.library.core.TapeLibraryService;
import com.company.product.services.tape.device.library.core.call.UnloadTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.exception.TapeLibrarySlotsBusyException;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.tape.device.library.core.model.TapeLibrarySlot;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants.LOCK_REASON;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.StringUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype-scoped post-run action, so each job run gets its own instance.
 */
@Component(EjectTapeCartridge.BEAN_NAME)
@Scope(value = SCOPE_PROTOTYPE)
public class EjectTapeCartridge extends AbstractJobTapeAction implements SupportsPostRun {

    public static final String BEAN_NAME = "EjectTapeCartridge";

    @Autowired
    protected LockService lockService;
    @Autowired
    protected TapeLibraryOperationService tapeLibraryOperationService;
    @Autowired
    protected TapeDriveService tapeDriveService;
    @Autowired
    protected TapeLibraryService tapeLibraryService;

    @Override
    public RunJobActionResponse postRun(RunJobActionRequest request) {
        // Declared outside the try so the finally block can still reach it after an exception.
        TapeCartridgeExecutionOrderState tapeCartridgeState = null;
        try {
            tapeCartridgeState = request.getContext().getActionState(TapeCartridgeExecutionOrderState.class);
            final Job job = gr.reattach(request.getContext().getJob());
            final TapeMultiDriveCoordinatorState coordinatorState = request.getContext().getActionState(TapeMultiDriveCoordinatorState.class);

            if (job.isBackupCopyToTape()) {
                if (coordinatorState != null) {
                    // Several resource states can point at the same drive. A repeat drive vid
                    // makes HashSet.add return false, so that drive is skipped. For example,
                    // states on d1, d1 and d2 produce two ejects: the first d1 state and the d2
                    // state.
                    final Set<String> processedDriveVids = new HashSet<>();
                    for (TapeResourceState tapeResourceState : coordinatorState.getStates()) {
                        final String effectiveDriveVid = effectiveDriveVid(tapeResourceState);
                        // States with neither a drive vid nor a pending final eject drive vid are
                        // skipped.
                        if (effectiveDriveVid != null && processedDriveVids.add(effectiveDriveVid)) {
                            ejectState(job, tapeResourceState);
                        }
                    }
                } else {
                    // A missing coordinator is only logged, and the action still succeeds.
                    alerter.l7info(Options.prefixedBy(job), "services.tape.job.bc2t.eject.coordinator.missing");
                }
            } else {
                if (tapeCartridgeState != null) {
                    if (job.isRecoveryTapeBackupToVm() || job.isRecoveryTapeBackupToRepository()) {
                        // A failing target does not stop the others. Every target is tried, and
                        // the response fails afterwards if any one threw.
                        boolean failed = false;
                        for (TapeCartridgeExecutionOrderState.RecoveryEjectTarget target : tapeCartridgeState.getRecoveryEjectTargets()) {
                            try {
                                ejectRecoveryTarget(job, target);
                            } catch (Throwable t) {
                                alerter.error(t);
                                failed = true;
                            }
                        }
                        if (failed) {
                            return RunJobActionResponse.failed(Lang.toKey("services.tape.job.eject.tape.cartridge.failed"));
                        }
                    } else {
                        // Passing the execution order state here relies on it being a
                        // TapeResourceState.
                        ejectState(job, tapeCartridgeState);
                    }
                }
            }
            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobActionResponse.failed(Lang.toKey("services.tape.job.eject.tape.cartridge.failed"));
        } finally {
            if (tapeCartridgeState != null) {
                // The inner finally clears the recovery targets even if unlocking throws.
                try {
                    final List<LockResult> recoveryLocks = tapeCartridgeState.drainRecoveryDeviceLocks();
                    // Unlock is called only when locks were actually returned.
                    if (!recoveryLocks.isEmpty()) {
                        lockService.unlock(recoveryLocks);
                    }
                } finally {
                    tapeCartridgeState.clearRecoveryEjectTargets();
                }
            }
        }
    }

    @Override
    public int getPostRunWeight(JobRunContext jobRunContext) {
        // Fixed post-run weight, whatever the context.
        return 2;
    }

    /**
     * Unloads one recovery cartridge back to the slot it came from. It exits quietly if the
     * library, drive, slot or cartridge no longer exists, or if the drive or slot belongs to a
     * different library. Only a busy destination slot or a service error makes it throw.
     */
    private void ejectRecoveryTarget(Job job, TapeCartridgeExecutionOrderState.RecoveryEjectTarget target) throws Throwable {
        final TapeLibrary library = (TapeLibrary) InventoryUtils.get(gr, target.deviceVid());
        final TapeLibraryDrive drive = (TapeLibraryDrive) InventoryUtils.get(gr, target.driveVid());
        final TapeLibrarySlot slot = (TapeLibrarySlot) InventoryUtils.get(gr, target.originalSlotVid());
        final TapeCartridge expectedCartridge = gr.get(TapeCartridge.class, target.cartridgeId());
        if (library == null || drive == null || slot == null || expectedCartridge == null) {
            return;
        }

        // Library ids are compared, so a drive and slot from two different libraries are never
        // paired.
        if (drive.getLibrary() == null || slot.getLibrary() == null
                || !Objects.equals(drive.getLibrary().getId(), library.getId())
                || !Objects.equals(slot.getLibrary().getId(), library.getId())) {
            return;
        }

        final LockOwner owner = LockOwner.create(job);
        final LOCK_REASON lockReason = tapeService.getLockReason(job);
        // Shared lock on the library and exclusive locks on the drive, cartridge and slot, all
        // requested together in one container.
        final LockContainer locks = lockService.lock(arl(
                shared(library, owner, true, 0, 0, lockReason),
                exclusive(drive, owner, false, 0, 0, lockReason),
                exclusive(expectedCartridge, owner, false, 0, 0, lockReason),
                exclusive(slot, owner, false, 0, 0, lockReason)
        ), null);
        try {
            // If any lock was not granted, nothing is moved. The finally still releases whatever
            // the container holds.
            if (!locks.areAllGranted()) {
                return;
            }

            final TapeCartridge cartridge = tapeCartridgeService.getInsertedCartridgeInDrive(drive);
            // Unloads only when the drive still holds the expected cartridge, that cartridge last
            // came from the original slot, and its status is not one of the operating statuses.
            // Otherwise it returns without error.
            if (cartridge == null || !Objects.equals(cartridge.getId(), target.cartridgeId())
                    || !Objects.equals(cartridge.getPreviousContainerVid(), target.originalSlotVid())
                    || OPERATING_STATUSES.contains(cartridge.getStatus())) {
                return;
            }

            // An occupied destination slot is an error, not a skip. postRun catches it, logs it
            // and marks the response failed.
            if (tapeCartridgeService.getInsertedCartridgeInSlot(slot) != null) {
                throw new TapeLibrarySlotsBusyException();
            }

            tapeLibraryService.unload(UnloadTapeCartridgeRequest.createRequestForJob(job, cartridge, slot));
        } finally {
            lockService.unlock(locks);
        }
    }

    /**
     * Ejects or moves the cartridge in one resource state's drive. The drive is looked up by its
     * current vid or, failing that, its pending final eject vid. Nothing happens if the device or
     * drive cannot be found, the drive lock is refused, the drive is empty, or the cartridge has
     * an operating status. Every exception is logged and swallowed, so postRun still succeeds.
     */
    private void ejectState(Job job, TapeResourceState tapeResourceState) {
        final String effectiveDeviceVid = effectiveDeviceVid(tapeResourceState);
        final String effectiveDriveVid = effectiveDriveVid(tapeResourceState);
        final TapeDevice currentDevice = (TapeDevice) InventoryUtils.get(gr, effectiveDeviceVid);
        final Drive currentDrive = (Drive) InventoryUtils.get(gr, effectiveDriveVid);
        if (currentDevice == null || currentDrive == null) {
            return;
        }

        final LockOwner lockOwner = LockOwner.create(job);
        final LOCK_REASON lockReason = LOCK_REASON.BACKUP_COPY_JOB_RUN;
        LockContainer driveLock = null;
        try {
            driveLock = acquireDriveLock(currentDrive, lockOwner, lockReason);
            // A null container means the drive type has no lock path, and the eject goes ahead
            // without a lock.
            if (driveLock != null && !driveLock.areAllGranted()) {
                alerter.l7info("services.tape.cartridge.eject.skipped.drive.busy", StringUtils.toString(currentDrive));
                return;
            }

            final TapeCartridge targetCartridge = tapeCartridgeService.getInsertedCartridgeInDrive(currentDrive);
            if (targetCartridge == null) {
                return;
            }

            if (OPERATING_STATUSES.contains(targetCartridge.getStatus())) {
                alerter.l7info("services.tape.cartridge.eject.skipped.in.use", targetCartridge.getName(), targetCartridge.getStatus());
                return;
            }

            if (job.isBackupCopyToTape()) {
                // For backup copy to tape, the free space is updated first. A library then ejects
                // the cartridge and returns. A standalone device falls through to the move below.
                tapeService.getTapeDeviceJobServiceIntegration(currentDevice).updateTapeFreeSpace(currentDrive, targetCartridge);
                if (currentDevice instanceof TapeLibrary) {
                    tapeService.getTapeDeviceJobServiceIntegration(currentDevice).ejectCartridge(job, targetCartridge);
                    return;
                }
            }

            tapeService.getTapeDeviceJobServiceIntegration(currentDevice).moveCartridgeAfterJobRunFinish(job, targetCartridge);
        } catch (Throwable t) {
            alerter.error(t);
        } finally {
            if (driveLock != null) {
                lockService.unlock(driveLock);
            }
        }
    }

    private static String effectiveDriveVid(TapeResourceState state) {
        // Prefers the current drive vid and falls back to the pending final eject drive vid. It
        // returns null only when both are null.
        return state.getDriveVid() != null ? state.getDriveVid() : state.getPendingFinalEjectDriveVid();
    }

    private static String effectiveDeviceVid(TapeResourceState state) {
        // Same fallback as for the drive, applied to the device vid.
        return state.getDeviceVid() != null ? state.getDeviceVid() : state.getPendingFinalEjectDeviceVid();
    }

    /**
     * Library drives are locked through the library operation service and standalone tape drives
     * through the drive service. Any other drive type gets null, which callers treat as no lock.
     */
    private LockContainer acquireDriveLock(Drive currentDrive, LockOwner lockOwner, LOCK_REASON lockReason) throws Throwable {
        if (currentDrive instanceof TapeLibraryDrive) {
            return tapeLibraryOperationService.lockExclusiveContainer((TapeLibraryDrive) currentDrive, lockOwner, lockReason);
        }
        if (currentDrive instanceof TapeDrive) {
            return tapeDriveService.lockExclusive((TapeDrive) currentDrive, lockOwner, lockReason);
        }
        return null;
    }
}
