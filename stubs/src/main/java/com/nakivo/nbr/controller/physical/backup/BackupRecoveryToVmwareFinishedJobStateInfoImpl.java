// Stand-in for the maker's own controller library (com.nakivo.nbr), which no package registry serves.
package com.nakivo.nbr.controller.physical.backup;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.BackupRecoveryFinishedJobStateInfo;
import com.nakivo.nbr.controller.job.FinishedJobStateInfoImpl;

/**
 * The last state of a recovery of a physical machine backup to a VMware VM: the recovered VM.
 */
public class BackupRecoveryToVmwareFinishedJobStateInfoImpl extends FinishedJobStateInfoImpl implements BackupRecoveryFinishedJobStateInfo {
    private String recoveredVm;

    public BackupRecoveryToVmwareFinishedJobStateInfoImpl(Job.JobState state) {
        super(state);
    }

    /**
     * The VM's identifier (its managed object reference value), or null when none was recovered.
     */
    public String getRecoveredVmIdentifier() {
        return recoveredVm;
    }

    public BackupRecoveryToVmwareFinishedJobStateInfoImpl setRecoveredVm(String recoveredVm) {
        this.recoveredVm = recoveredVm;
        return this;
    }
}
