package com.company.product.services.tape.device.core;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.core.model.StateInfo;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.utils.CollectionUtils;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.operation.OperationService;
import com.company.product.services.util.task.TaskExecutorService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * What the tape library and standalone drive services share: their collaborators, device locks,
 * and the attach/detach bookkeeping kept in the device's state info.
 */
public abstract class AbstractTapeDeviceService {

    @Autowired
    @Qualifier("AlerterTape")
    protected Alerter alerter;

    @Autowired
    protected GenericResolver gr;

    @Autowired
    protected LockService lockService;

    @Autowired
    protected OperationService operationService;

    @Autowired
    protected TaskExecutorService taskExecutorService;

    @Autowired
    protected JobService jobService;

    @Autowired
    protected TapeCartridgeService tapeCartridgeService;

    /**
     * The detach reason stored on a device detached because its tenant changed state for the
     * given reason.
     */
    protected StateInfo.DETACH_REASON getDetachReason(MultitenancyConstants.STATE_CHANGE_REASON reason) {
        if (reason == null) {
            return StateInfo.DETACH_REASON.AUTO;
        }
        return switch (reason) {
            case MANUAL, LIMITED -> StateInfo.DETACH_REASON.TENANT_DISABLE;
            case EXPORT -> StateInfo.DETACH_REASON.EXPORT_SYSTEM;
            case SWITCH -> StateInfo.DETACH_REASON.SWITCH_DATABASE;
            case MAINTENANCE -> StateInfo.DETACH_REASON.ENTER_MAINTENANCE;
            case STARTUP, IMPORT, UPDATE -> StateInfo.DETACH_REASON.AUTO;
        };
    }

    /**
     * An attached device can always be taken back. A detached one only when it was detached
     * automatically or for the same kind of state change that now ends.
     */
    protected boolean canReattach(TapeDevice device, MultitenancyConstants.STATE_CHANGE_REASON reason) {
        StateInfo stateInfo = device.getStateInfo();
        if (!Boolean.FALSE.equals(stateInfo.getAttached())) {
            return true;
        }
        StateInfo.DETACH_REASON detachReason = stateInfo.getDetachReason();
        return detachReason == null || StateInfo.DETACH_REASON.AUTO == detachReason
                || detachReason == getDetachReason(reason);
    }

    /**
     * Records that the device is attached again and its pending changes are applied, and saves it.
     */
    protected TapeDevice updateAttachedTapeDevice(TapeDevice device) {
        device.getStateInfo()
                .setAttached(true)
                .setDetachReason(null)
                .setChangeStatus(StateInfo.CHANGE_STATUS.NONE)
                .setStatus(StateInfo.STATUS.NONE)
                .setState(Stateful.STATE.OK)
                .setProgress(0)
                .setAlert(null);
        return gr.save(device);
    }

    /**
     * Drops the cartridges found in the device: those without backups are deleted, the others
     * stay known but offline.
     */
    protected void removeCartridges(TapeDevice device) {
        for (TapeCartridge cartridge : gr.getMultipleByAttribute(TapeCartridge.class, null, "device", device)) {
            if (cartridge.getTapeBackups().isEmpty()) {
                gr.remove(cartridge);
            } else {
                gr.save(cartridge.setDevice(null).setLibraryDrive(null).setLibrarySlot(null)
                        .setStatus(TapeCartridge.TAPE_CARTRIDGE_STATUS.OFFLINE));
            }
        }
    }

    /**
     * Puts the alert on the device, replacing the one it had.
     */
    public void attachAlert(TapeDevice device, Alert alert) {
        TapeDevice localDevice = gr.reattach(device);
        localDevice.getStateInfo().setAlert(alert);
        gr.save(localDevice.getStateInfo());
    }

    public LockContainer lockExclusiveDevice(TapeDevice device, LockOwner lockOwner, LockingConstants.LOCK_REASON lockReason) {
        return lockService.lock(CollectionUtils.arl(LockRequest.exclusive(device, lockOwner, false, lockReason)), null);
    }

    public LockContainer lockSharedDevice(TapeDevice device, LockOwner lockOwner, LockingConstants.LOCK_REASON lockReason) {
        return lockService.lock(CollectionUtils.arl(LockRequest.shared(device, lockOwner, false, lockReason)), null);
    }
}
