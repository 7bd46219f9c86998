package com.company.product.api.plugin.plugins.nutanix.job.recovery.vm;

import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;

public interface VmRecoveryFinishedJobStateInfo extends FinishedJobStateInfo {
}
