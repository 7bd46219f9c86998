package com.company.product.services.job.run.processing.action.job.storagesnapshot;

import java.util.Map;

/**
 * Action state of a backup made from a storage snapshot: the VMs in the snapshot, keyed by source
 * vid.
 */
public class BackupFromStorageSnapshotInfo {
    private final Map<String, StorageSnapshotVmInfo> vms;

    public BackupFromStorageSnapshotInfo(Map<String, StorageSnapshotVmInfo> vms) {
        this.vms = vms;
    }

    public Map<String, StorageSnapshotVmInfo> getVms() {
        return vms;
    }
}
