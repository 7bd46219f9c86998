package com.company.product.services.tape.device.core.integration;

import com.company.product.api.plugin.features.datastorage.model.PluginBackupDataStorage;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.core.model.AbstractTapeJobEvent;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.DriveProbeTarget;
import com.company.product.services.tape.core.TapeServiceException;
import com.company.product.services.tape.core.model.TapeCartridgeContainer;
import com.company.product.services.tape.device.core.model.Drive;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;

/**
 * What tape jobs need from one kind of tape device (library or standalone drive). The
 * implementations are looked up by {@link com.company.product.services.tape.TapeConstants.DEVICE_TYPE}.
 */
public interface TapeDeviceJobServiceIntegration {

    /**
     * Rediscovers the device before a job uses it.
     */
    void refreshDeviceBeforeJobRun(Job job, TapeDevice tapeDevice) throws Throwable;

    /**
     * Rediscovers the device after a new cartridge was inserted for the job.
     */
    void refreshDeviceForNewTape(Job job, TapeDevice device) throws Throwable;

    /**
     * Reads the free space the drive reports for the cartridge in it into the stored cartridge.
     */
    void updateTapeFreeSpace(TapeCartridgeContainer drive, TapeCartridge cartridge) throws Throwable;

    void ejectCartridge(Job job, TapeCartridge cartridge) throws Throwable;

    /**
     * Puts the cartridge into the drive; false when it is already there.
     */
    boolean loadCartridge(Job job, TapeCartridge targetCartridge, Drive toDrive, LockOwner lockOwner,
            LockingConstants.LOCK_REASON lockReason) throws Throwable;

    /**
     * Waits until the drive holding the cartridge can be used; false when it did not become ready.
     */
    boolean waitForDriveReady(Job job, TapeCartridge cartridge, StopListener stopListener);

    DriveProbeTarget createProbeTarget(TapeDevice device, Drive drive) throws Throwable;

    void moveCartridgeAfterJobRunFinish(Job job, TapeCartridge cartridge) throws Throwable;

    TapeCartridge eraseCartridge(Job job, TapeCartridge cartridge) throws Throwable;

    TapeCartridge initCartridge(Job job, TapeCartridge cartridge, String preTapeUuid) throws Throwable;

    PluginBackupDataStorage getPluginBackupDataStorage(TapeCartridge cartridge) throws TapeServiceException;

    /**
     * Marks the start or end of reading or writing a cartridge: updates its status and raises
     * the activity event.
     */
    void generateActivity(TapeCartridge cartridge, String operationUUID, AbstractTapeJobEvent.ACTION action,
            AbstractTapeJobEvent.TYPE type, String failedReason, Event lastAlarm, AbstractRequest.INITIATOR initiator,
            AccountInfo initiatorUser) throws TapeServiceException;
}
