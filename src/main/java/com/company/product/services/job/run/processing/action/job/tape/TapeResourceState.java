package com.company.product.services.job.run.processing.action.job.tape;

import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.transporter.core.dto.LoadResult;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockResult;

/**
 * Resource state that one tape worker holds during a run: cartridge, load result, drive, locks and
 * bandwidth request. The coordinator keeps these objects in sets and lists, so equals and hashCode
 * decide when two states count as the same registered state or drive-slot owner.
 */
public interface TapeResourceState {
    TapeCartridge getTapeCartridge();

    void setTapeCartridge(TapeCartridge tapeCartridge);

    LoadResult getLoadResult();

    void setLoadResult(LoadResult loadResult);

    void setTapeCartridgeOperationUuid(String tapeCartridgeOperationUuid);

    String getTapeCartridgeOperationUuid();

    String getDeviceVid();

    TapeResourceState setDeviceVid(String deviceVid);

    void setDriveVid(String driveVid);

    String getDriveVid();

    /**
     * Transporter device of a pending final eject; null for states that do not track it.
     */
    default String getPendingFinalEjectDeviceVid() {
        return null;
    }

    /**
     * Stores the transporter device of a pending final eject.
     */
    default void setPendingFinalEjectDeviceVid(final String pendingFinalEjectDeviceVid) {
        // Runtime states that do not support final eject cleanup intentionally ignore this marker.
    }

    /** Drive beside {@link #getPendingFinalEjectDeviceVid()} for the same eject target; null for states that do not track it. */
    default String getPendingFinalEjectDriveVid() {
        return null;
    }

    /** Stores the drive of a pending final eject. */
    default void setPendingFinalEjectDriveVid(final String pendingFinalEjectDriveVid) {
        // Runtime states that do not support final eject cleanup intentionally ignore this marker.
    }

    void setBandwidthAllocationRequestUuid(String bandwidthAllocationRequestUuid);

    String getBandwidthAllocationRequestUuid();

    void setLocks(LockContainer locks);

    LockResult getLockResult(HasTypeId typeId, long timeoutMillis);

    void clearLocks();

    LockContainer getLocks();

    String getPreviousCartridgeUuid();

    TapeResourceState setPreviousCartridgeUuid(String previousCartridgeUuid);

    LockResult getLockResult(Identifiable identifiable);

    boolean isHasAllResourcesForJob();

    TapeResourceState setHasAllResourcesForJob(boolean hasAllResourcesForJob);

    TapeResourceState eraseCartridge(final Long cartridgeId);

    boolean isErasedCartridge(final Long cartridgeId);

    String toBackupLocationString();
}
