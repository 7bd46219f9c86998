/*
 * Holds the shared state for running an ordered list of source objects against one tape target:
 * whose turn it is, the chosen device, drive and cartridge, the load result, locks, erased
 * cartridges and recovery bookkeeping. Every accessor takes the private LOCK monitor, so threads
 * handling different job objects can read and update one instance. The turn is an index into the
 * ordered list: isMyTurn compares a job object's id with the item at that index, and finish
 * advances the index unless the finished source is the last item. Recovery device locks are
 * collected until drainRecoveryDeviceLocks hands them out and refuses any later retain.
 */
package com.company.product.services.job.run.processing.action.job.tape;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.transporter.core.dto.LoadResult;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.utils.CollectionUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class TapeCartridgeExecutionOrderState implements TapeResourceState {
    /**
     * Monitor guarding every mutable field; accessors lock on it rather than relying on the
     * instance monitor.
     */
    private final Object LOCK = new Object();
    /**
     * Processing order of the job objects, stored as the list passed in, so remove changes that
     * same list and it must support iterator removal.
     */
    private final List<SourceObject> orderedItems;
    /**
     * Index into orderedItems of the item whose turn it is; starts at 0 and only finish moves it.
     */
    private int currentProcessingIndex;
    /**
     * Last item of orderedItems, or null when the list is empty; once this item's source is
     * finished, finish stops advancing the index.
     */
    private SourceObject lastProcessing;
    private String deviceVid;
    private String driveVid;
    /**
     * Keyed by drive VID, so a second target for the same drive replaces the first while keeping
     * its original insertion position.
     */
    private final Map<String, RecoveryEjectTarget> recoveryEjectTargets = new LinkedHashMap<>();
    /**
     * Keyed by device VID in insertion order, so drained locks come back in the order they were
     * retained.
     */
    private final Map<String, LockResult> recoveryDeviceLocks = new LinkedHashMap<>();
    /**
     * Set by drainRecoveryDeviceLocks and never reset, after which retainRecoveryDeviceLock
     * refuses every lock.
     */
    private boolean recoveryDeviceLocksReleased;

    public boolean retainRecoveryDeviceLock(String deviceVid, LockResult lock) {
        synchronized (LOCK) {
            if (recoveryDeviceLocksReleased) return false;
            // putIfAbsent keeps the first lock per device; a second lock for the same device VID
            // returns false and is not stored.
            return recoveryDeviceLocks.putIfAbsent(deviceVid, lock) == null;
        }
    }

    public List<LockResult> drainRecoveryDeviceLocks() {
        synchronized (LOCK) {
            // The flag and the copy happen under the same LOCK, so no retain can add a lock after
            // this drain has collected them.
            recoveryDeviceLocksReleased = true;
            List<LockResult> locks = new ArrayList<>(recoveryDeviceLocks.values());
            recoveryDeviceLocks.clear();
            return locks;
        }
    }

    public record RecoveryEjectTarget(
            String deviceVid,
            String driveVid,
            Long cartridgeId,
            String originalSlotVid
    ) {
    }

    /**
     * Records where a cartridge should be put back during recovery, one entry per drive.
     */
    public void rememberRecoveryEjectTarget(String deviceVid, String driveVid, Long cartridgeId, String originalSlotVid) {
        synchronized (LOCK) {
            recoveryEjectTargets.put(driveVid, new RecoveryEjectTarget(deviceVid, driveVid, cartridgeId, originalSlotVid));
        }
    }

    public List<RecoveryEjectTarget> getRecoveryEjectTargets() {
        synchronized (LOCK) {
            // Returns a copy so callers can iterate without holding LOCK while the map changes.
            return new ArrayList<>(recoveryEjectTargets.values());
        }
    }

    public void clearRecoveryEjectTargets() {
        synchronized (LOCK) {
            recoveryEjectTargets.clear();
        }
    }
    private TapeCartridge cartridge;
    private LoadResult loadResult = null;
    private LockContainer locks;
    private String previousCartridgeUuid = null;
    private boolean hasAllResourcesForJob;
    private Set<Long> erasedCartridges = new HashSet<>();
    private String tapeCartridgeOperationUuid = null;
    private String bandwidthAllocationRequestUuid;

    public TapeCartridgeExecutionOrderState(List<SourceObject> orderedList) {
        orderedItems = orderedList;
        currentProcessingIndex = 0;
        // An empty list leaves lastProcessing null, which makes finish return without moving the
        // index.
        lastProcessing = orderedList.isEmpty() ? null : orderedList.get(orderedList.size() - 1);
        erasedCartridges = new HashSet<>();
    }

    public boolean isMyTurn(Long joId) {
        synchronized (LOCK) {
            // Compares by long value rather than Long identity; the list must be non-empty and the
            // index within range, or get throws.
            return joId.longValue() == orderedItems.get(currentProcessingIndex).getId().longValue();
        }
    }


    @Override
    public synchronized TapeCartridge getTapeCartridge() {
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
    public TapeCartridgeExecutionOrderState setDeviceVid(String deviceVid) {
        synchronized (LOCK) {
            this.deviceVid = deviceVid;
        }
        return this;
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
    public void setBandwidthAllocationRequestUuid(String bandwidthAllocationRequestUuid) {
        synchronized (LOCK) {
            // Only one allocation request may be held: a non-null UUID while another is stored
            // throws FeatureNotSupportedException, while null clears the field and any UUID may
            // follow a clear.
            if (bandwidthAllocationRequestUuid != null && this.bandwidthAllocationRequestUuid != null) {
                throw new FeatureNotSupportedException();
            }
            this.bandwidthAllocationRequestUuid = bandwidthAllocationRequestUuid;
        }
    }

    @Override
    public String getBandwidthAllocationRequestUuid() {
        synchronized (LOCK) {
            return this.bandwidthAllocationRequestUuid;
        }
    }

    public void finish(String sourceVid) {
        synchronized (LOCK) {
            if (lastProcessing == null) {
                return;
            }
            // Example: with sources A, B, C, finishing A moves the index from 0 to 1, finishing B
            // moves it to 2, and finishing C leaves it at 2; the comparison ignores case.
            if (! sourceVid.equalsIgnoreCase(lastProcessing.getSourceVid())) {
                currentProcessingIndex++;
            }
            /*else no more sources to process*/
        }
    }

    public void remove(String sourceVid) {
        synchronized (LOCK) {
            Iterator<SourceObject> iterator = orderedItems.iterator();
            while (iterator.hasNext()) {
                SourceObject sourceObject = iterator.next();
                if (sourceObject.getSourceVid().equalsIgnoreCase(sourceVid)) {
                    iterator.remove();
                    // Recomputes lastProcessing so finish compares against the new last item; only
                    // the first matching source is removed and currentProcessingIndex is left as
                    // it was.
                    lastProcessing = orderedItems.isEmpty() ? null : orderedItems.get(orderedItems.size() - 1);
                    break;
                }
            }
        }
    }

    @Override
    public void setLocks(LockContainer locks) {
        synchronized (LOCK) {
            // The first call stores the container; later calls merge into the existing one through
            // LockContainer.mergeSuccessfulLocks instead of replacing it.
            if (this.locks == null) {
                this.locks = locks;
            } else {
                this.locks = LockContainer.mergeSuccessfulLocks(this.locks, locks);
            }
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
                    // A lock matches only when both the type value and the numeric id agree; the
                    // first match in container order is returned, and null means no such lock is
                    // held.
                    if (lockResult.getType().getValue().equals(hasTypeId.getValue()) && lockResult.getId() == id) {
                        return lockResult;
                    }
                }
            }
            return null;
        }
    }

    @Override
    public void clearLocks() {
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
    public TapeCartridgeExecutionOrderState setPreviousCartridgeUuid(String previousCartridgeUuid) {
        synchronized (LOCK) {
            this.previousCartridgeUuid = previousCartridgeUuid;
        }
        return this;
    }

    @Override
    public LockResult getLockResult(Identifiable identifiable) {
        synchronized (LOCK) {
            // Resolves the inventory type from the instance, then delegates; LOCK is reentrant, so
            // the overload's own synchronized block does not wait on this one.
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
    public TapeCartridgeExecutionOrderState setHasAllResourcesForJob(boolean hasAllResourcesForJob) {
        synchronized (LOCK) {
            this.hasAllResourcesForJob = hasAllResourcesForJob;
        }
        return this;
    }

    @Override
    public TapeCartridgeExecutionOrderState eraseCartridge(Long cartridgeId) {
        synchronized (LOCK) {
            // Adding the same id twice has no further effect, since the ids are kept in a set.
            erasedCartridges.add(cartridgeId);
        }
        return this;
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
            return "TargetBackupLocation{" +
                    "deviceVid='" + deviceVid + '\'' +
                    ", driveVid='" + driveVid + '\'' +
                    ", cartridge=" + (cartridge != null ? cartridge.toShortString() : "null") +
                    '}';
        }
    }

    public String toOrderedSourceVidsString() {
        synchronized (LOCK) {
            StringBuilder joIds = new StringBuilder();
            joIds.append("[");
            orderedItems.forEach(sourceObject -> {
                joIds.append(", ");
                joIds.append(sourceObject.getSourceVid());
            });
            joIds.append("]");
            // Each item is prefixed with ", ", so the separator right after "[" is removed:
            // sources A and B give "[, A, B]" and then "[A, B]", while an empty list gives "[]".
            return joIds.toString().replaceFirst(", ", ""); // to print like JSON array
        }
    }

    public String toStringJobObjects() {
        synchronized (LOCK) {
            List<String> joStrings = orderedItems.stream().map(sourceObject -> toStringJobObject(sourceObject)).collect(Collectors.toList());
            return CollectionUtils.toString(joStrings);
        }
    }

    /**
     * Takes no lock and reads only the given object, giving a form like {typeVid -> {Source=S1,
     * Target=T1}}.
     */
    public String toStringJobObject(SourceObject sourceObject) {
        String sourceTarget = "{" + MessageFormat.format("Source={0}, Target={1}",
                sourceObject.getSourceVid(), sourceObject.getTargetVid()) + "}";
        return "{" + MessageFormat.format("{0} -> {1}",
                InventoryTypeService.toVid(sourceObject), sourceTarget) + "}";
    }

}
