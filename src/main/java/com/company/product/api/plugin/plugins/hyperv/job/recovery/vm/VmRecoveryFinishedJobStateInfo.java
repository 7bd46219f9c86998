package com.company.product.api.plugin.plugins.hyperv.job.recovery.vm;

import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;

public interface VmRecoveryFinishedJobStateInfo extends FinishedJobStateInfo {
}
