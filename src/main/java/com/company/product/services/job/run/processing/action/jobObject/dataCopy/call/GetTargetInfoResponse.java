package com.company.product.services.job.run.processing.action.jobObject.dataCopy.call;

import com.company.product.services.backup.object.model.BackupObject;

/**
 * Where a backup data copy writes: the target backup object (null for a new one), the custom
 * state to resume from, and the uuid to give a new backup object in a member that has none.
 */
public class GetTargetInfoResponse {
    private BackupObject target;
    private byte[] customState;
    private String customTargetBackupUuid;

    public BackupObject getTarget() {
        return target;
    }

    public GetTargetInfoResponse setTarget(BackupObject target) {
        this.target = target;
        return this;
    }

    public byte[] getCustomState() {
        return customState;
    }

    public GetTargetInfoResponse setCustomState(byte[] customState) {
        this.customState = customState;
        return this;
    }

    public String getCustomTargetBackupUuid() {
        return customTargetBackupUuid;
    }

    public GetTargetInfoResponse setCustomTargetBackupUuid(String customTargetBackupUuid) {
        this.customTargetBackupUuid = customTargetBackupUuid;
        return this;
    }
}
