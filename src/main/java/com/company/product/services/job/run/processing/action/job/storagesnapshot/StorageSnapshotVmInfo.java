package com.company.product.services.job.run.processing.action.job.storagesnapshot;

import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;

/**
 * What a backup from a storage snapshot already knows about one VM in the snapshot: the result of
 * the infrastructure check made when the snapshot was taken, which the VM's own checks reuse.
 */
public class StorageSnapshotVmInfo {
    private final RunIctOnSourceObjectResponse ictOnSourceObject;

    public StorageSnapshotVmInfo(RunIctOnSourceObjectResponse ictOnSourceObject) {
        this.ictOnSourceObject = ictOnSourceObject;
    }

    public RunIctOnSourceObjectResponse getIctOnSourceObject() {
        return ictOnSourceObject;
    }
}
