package com.company.product.services.hypervisor.core.call;

import com.company.product.services.hypervisor.interfaces.VirtualMachine;

import lombok.Getter;

/**
 * A snapshot action on a virtual machine. The description is given only when a snapshot is
 * created.
 */
@Getter
public class DoVmSnapshotActionRequest {

    public enum SNAPSHOT_ACTION {
        CREATE,
        DESTROY,
        REVERT,
        /**
         * Records the snapshot id as volatile object, so it is cleaned up if the director stops.
         */
        CREATE_VOLATILE_OBJECT,
        REPORT_VOLATILE_OBJECT_REMOVAL
    }

    private final SNAPSHOT_ACTION action;
    private final VirtualMachine virtualMachine;
    private final String snapshotId;
    private final String description;

    public DoVmSnapshotActionRequest(SNAPSHOT_ACTION action, VirtualMachine virtualMachine, String snapshotId) {
        this(action, virtualMachine, snapshotId, null);
    }

    public DoVmSnapshotActionRequest(SNAPSHOT_ACTION action, VirtualMachine virtualMachine, String snapshotId,
            String description) {
        this.action = action;
        this.virtualMachine = virtualMachine;
        this.snapshotId = snapshotId;
        this.description = description;
    }
}
