package com.company.product.api.plugin.plugins.vmware.job.recovery.vm;

import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;

/**
 * The last report of a VMware VM recovery that ended with the VM recovered.
 */
public interface VmRecoveryFinishedJobStateInfo extends FinishedJobStateInfo {
}
