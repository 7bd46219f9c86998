package com.company.product.services.hypervisor.interfaces;

import com.company.product.services.savepoint.core.model.Savepoint;

import java.util.List;

/**
 * An item with recovery points, ordered oldest first.
 */
public interface HasSavepoints {

    List<Savepoint> getSavepoints();

    Savepoint getLastSavepoint();

    String getLastSavepointUuid();

    /**
     * Defaults to false: only items whose recovery points may hold a root disk override this.
     */
    default boolean supportsRootDisk() {
        return false;
    }

    /**
     * True when root disks are supported and any recovery point holds one.
     */
    default boolean hasRootDisk() {
        List<Savepoint> savepoints = getSavepoints();
        return supportsRootDisk() && savepoints != null && savepoints.stream().anyMatch(Savepoint::hasRootDisk);
    }

    /**
     * The newest recovery point that holds a root disk, or null when none does.
     */
    default Savepoint getLastSavepointHasRootDisk() {
        List<Savepoint> savepoints = getSavepoints();
        if (savepoints != null) {
            for (int i = savepoints.size() - 1; i >= 0; i--) {
                if (savepoints.get(i).hasRootDisk()) {
                    return savepoints.get(i);
                }
            }
        }
        return null;
    }

    default String getLastSavepointHasRootDiskUuid() {
        Savepoint savepoint = getLastSavepointHasRootDisk();
        return savepoint != null ? savepoint.getUuid() : null;
    }

    /**
     * Whether the recovery point may have been made from this item. By default only its own
     * recovery points qualify.
     */
    default boolean isSourceItemCandidate(Savepoint savepoint) {
        List<Savepoint> savepoints = getSavepoints();
        return savepoints != null && savepoints.contains(savepoint);
    }

}
