/*
 * Holds the tape resources of one job object attempt in memory: current device, drive and
 * cartridge, load result, pending final-eject targets, held locks, cartridge operation and
 * bandwidth allocation ids, erased cartridges and log snapshots. Every accessor holds the same
 * private monitor, so each single read or write is atomic, but a sequence of calls is not;
 * toBackupLocationString reads several fields under one hold. Locks accumulate through merging
 * until clearLocks. A bandwidth allocation id can only be replaced after it has been cleared with
 * null. Most setters return this for chaining.
 */
package com.company.product.services.job.run.processing.action.jobObject.tape;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.run.processing.action.job.tape.TapeResourceState;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.transporter.core.dto.LoadResult;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockResult;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * In-Memory state for current JobObject attempt
 */
public class TapeMultiDriveJobObjectState implements TapeResourceState {

	/**
	 * A private monitor rather than this, so code that synchronizes on the instance from outside
	 * cannot block these accessors.
	 */
	private final Object LOCK = new Object();
	private String sourceVid;
	/*Current device/drive for run*/
	private String deviceVid;
	private String driveVid;
	private String pendingFinalEjectDeviceVid;
	private String pendingFinalEjectDriveVid;
	private TapeCartridge cartridge;
	private LoadResult loadResult;
	/**
	 * All locks held for this job object; new locks are merged in.
	 */
	private LockContainer locks;
	private String previousCartridgeUuid;
	private boolean hasAllResourcesForJob;
	/**
	 * Only grows; ids are added by eraseCartridge and never removed, and adding the same id twice
	 * has no effect.
	 */
	private final Set<Long> erasedCartridges = new HashSet<>();
	private String tapeCartridgeOperationUuid;
	private String bandwidthAllocationRequestUuid;
	/**
	 * Last logged snapshot of the drive slot reservation.
	 */
	private String lastDriveSlotReservationLogSnapshot;
	/** Last logged snapshot of the current-run cartridge selection. */
	private String lastCurrentRunCartridgeSelectionLogSnapshot;
	private boolean delayCompletionAfterDriveEmpty;

	@Override
	public TapeCartridge getTapeCartridge() {
		synchronized (LOCK) {
			return cartridge;
		}
	}

	@Override
	public void setTapeCartridge(TapeCartridge cartridge) {
		synchronized (LOCK) {
			this.cartridge = cartridge;
		}
	}

	@Override
	public LoadResult getLoadResult() {
		synchronized (LOCK) {
			return loadResult;
		}
	}

	@Override
	public void setLoadResult(LoadResult loadResult) {
		synchronized (LOCK) {
			this.loadResult = loadResult;
		}
	}

	@Override
	public void setTapeCartridgeOperationUuid(String tapeCartridgeOperationUuid) {
		synchronized (LOCK) {
			this.tapeCartridgeOperationUuid = tapeCartridgeOperationUuid;
		}
	}

	@Override
	public String getTapeCartridgeOperationUuid() {
		synchronized (LOCK) {
			return tapeCartridgeOperationUuid;
		}
	}

	@Override
	public String getDeviceVid() {
		synchronized (LOCK) {
			return deviceVid;
		}
	}

	@Override
	public TapeMultiDriveJobObjectState setDeviceVid(String deviceVid) {
		synchronized (LOCK) {
			this.deviceVid = deviceVid;
			return this;
		}
	}

	@Override
	public void setDriveVid(String driveVid) {
		synchronized (LOCK) {
			this.driveVid = driveVid;
		}
	}

	@Override
	public String getDriveVid() {
		synchronized (LOCK) {
			return driveVid;
		}
	}

	@Override
	public String getPendingFinalEjectDeviceVid() {
		synchronized (LOCK) {
			return pendingFinalEjectDeviceVid;
		}
	}

	@Override
	public void setPendingFinalEjectDeviceVid(String pendingFinalEjectDeviceVid) {
		synchronized (LOCK) {
			this.pendingFinalEjectDeviceVid = pendingFinalEjectDeviceVid;
		}
	}

	@Override
	public String getPendingFinalEjectDriveVid() {
		synchronized (LOCK) {
			return pendingFinalEjectDriveVid;
		}
	}

	@Override
	public void setPendingFinalEjectDriveVid(String pendingFinalEjectDriveVid) {
		synchronized (LOCK) {
			this.pendingFinalEjectDriveVid = pendingFinalEjectDriveVid;
		}
	}

	/**
	 * A non-null id over a non-null id throws FeatureNotSupportedException, while null is always
	 * accepted and clears. For example, setting "a" then "b" throws, but "a", then null, then "b"
	 * succeeds.
	 */
	@Override
	public void setBandwidthAllocationRequestUuid(String bandwidthAllocationRequestUuid) {
		synchronized (LOCK) {
			if (bandwidthAllocationRequestUuid != null && this.bandwidthAllocationRequestUuid != null) {
				throw new FeatureNotSupportedException();
			} else {
				this.bandwidthAllocationRequestUuid = bandwidthAllocationRequestUuid;
			}
		}
	}

	@Override
	public String getBandwidthAllocationRequestUuid() {
		synchronized (LOCK) {
			return bandwidthAllocationRequestUuid;
		}
	}

	@Override
	public void setLocks(LockContainer locks) {
		synchronized (LOCK) {
			// The first container is stored as given; later ones are merged through
			// LockContainer.mergeSuccessfulLocks into what is already held.
			if (this.locks == null) {
				this.locks = locks;
			} else {
				//Merge so that locks already held are not lost
				this.locks = LockContainer.mergeSuccessfulLocks(this.locks, locks);
			}
		}
	}

	public String getSourceVid() {
		synchronized (LOCK) {
			return sourceVid;
		}
	}

	public TapeMultiDriveJobObjectState setSourceVid(String sourceVid) {
		synchronized (LOCK) {
			this.sourceVid = sourceVid;
			return this;
		}
	}

	@Override
	public LockResult getLockResult(HasTypeId hasTypeId, long id) {
		synchronized (LOCK) {
			if (locks == null) {
				return null;
			}
			List<LockResult> lockResults = locks.getLocks();
			if (!lockResults.isEmpty()) {
				for (LockResult lockResult : lockResults) {
					if (lockResult.getType().getValue().equals(hasTypeId.getValue())
									&& lockResult.getId() == id) {
						return lockResult;
					}
				}
			}
			return null;
		}
	}

	@Override
	public void clearLocks() {
		// Drops every held lock; the next setLocks call starts again from the container it is
		// given.
		synchronized (LOCK) {
			this.locks = null;
		}
	}

	@Override
	public LockContainer getLocks() {
		synchronized (LOCK) {
			return locks;
		}
	}

	@Override
	public String getPreviousCartridgeUuid() {
		synchronized (LOCK) {
			return previousCartridgeUuid;
		}
	}

	@Override
	public TapeMultiDriveJobObjectState setPreviousCartridgeUuid(String previousCartridgeUuid) {
		synchronized (LOCK) {
			this.previousCartridgeUuid = previousCartridgeUuid;
			return this;
		}
	}

	@Override
	public LockResult getLockResult(Identifiable identifiable) {
		synchronized (LOCK) {
			HasTypeId hasTypeId = InventoryTypeService.getTypeInfoFromInstance(identifiable).getType();
			return getLockResult(hasTypeId, identifiable.getId());
		}
	}

	@Override
	public boolean isHasAllResourcesForJob() {
		synchronized (LOCK) {
			return hasAllResourcesForJob;
		}
	}

	@Override
	public TapeMultiDriveJobObjectState setHasAllResourcesForJob(boolean hasAllResourcesForJob) {
		synchronized (LOCK) {
			this.hasAllResourcesForJob = hasAllResourcesForJob;
			return this;
		}
	}

	@Override
	public TapeMultiDriveJobObjectState eraseCartridge(Long cartridgeId) {
		synchronized (LOCK) {
			erasedCartridges.add(cartridgeId);
			return this;
		}
	}

	@Override
	public boolean isErasedCartridge(Long cartridgeId) {
		synchronized (LOCK) {
			return erasedCartridges.contains(cartridgeId);
		}
	}

	@Override
	public String toBackupLocationString() {
		synchronized (LOCK) {
			return "TargetBackupLocation{deviceVid='" + deviceVid + '\'' +
					", driveVid='" + driveVid + '\'' +
					", pendingFinalEjectDeviceVid='" + pendingFinalEjectDeviceVid + '\'' +
					", pendingFinalEjectDriveVid='" + pendingFinalEjectDriveVid + '\'' +
					", cartridge=" + (cartridge != null ? cartridge.toShortString() : "null") +
					'}';
		}
	}

	public String getLastDriveSlotReservationLogSnapshot() {
		synchronized (LOCK) {
			return lastDriveSlotReservationLogSnapshot;
		}
	}

	/**
	 * Stored as given; this class does no comparison with the previous snapshot.
	 */
	public TapeMultiDriveJobObjectState setLastDriveSlotReservationLogSnapshot(String lastDriveSlotReservationLogSnapshot) {
		synchronized (LOCK) {
			this.lastDriveSlotReservationLogSnapshot = lastDriveSlotReservationLogSnapshot;
			return this;
		}
	}

	public String getLastCurrentRunCartridgeSelectionLogSnapshot() {
		synchronized (LOCK) {
			return lastCurrentRunCartridgeSelectionLogSnapshot;
		}
	}

	public TapeMultiDriveJobObjectState setLastCurrentRunCartridgeSelectionLogSnapshot(String lastCurrentRunCartridgeSelectionLogSnapshot) {
		synchronized (LOCK) {
			this.lastCurrentRunCartridgeSelectionLogSnapshot = lastCurrentRunCartridgeSelectionLogSnapshot;
			return this;
		}
	}

	public boolean isDelayCompletionAfterDriveEmpty() {
		synchronized (LOCK) {
			return delayCompletionAfterDriveEmpty;
		}
	}

	/**
	 * Only stored here; this class does not read the flag itself.
	 */
	public TapeMultiDriveJobObjectState setDelayCompletionAfterDriveEmpty(boolean delayCompletionAfterDriveEmpty) {
		synchronized (LOCK) {
			this.delayCompletionAfterDriveEmpty = delayCompletionAfterDriveEmpty;
			return this;
		}
	}

}
