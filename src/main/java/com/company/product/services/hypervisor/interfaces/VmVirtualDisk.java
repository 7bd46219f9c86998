package com.company.product.services.hypervisor.interfaces;

import com.company.product.services.core.model.Hierarchical;

import java.util.Collections;
import java.util.List;

/**
 * A disk of a virtual (or physical) machine.
 */
public interface VmVirtualDisk extends Hierarchical {

    String getUuid();

    String getDiskIdentifier();

    Long getCapacityInKb();

    Long getAllocatedInKb();

    boolean isValid();

    /**
     * Defaults to false for hypervisors without shared cluster disks.
     */
    default boolean isClusterDisk() {
        return false;
    }

    /**
     * Defaults to no volumes for hypervisors that do not list the volumes of a disk.
     */
    default List<? extends Volume> getVolumes() {
        return Collections.emptyList();
    }

    /**
     * Defaults to null for hypervisors that do not report the SCSI id of a disk.
     */
    default String getScsiId() {
        return null;
    }

}
