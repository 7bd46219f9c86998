package com.company.product.api.plugin.plugins.hyperv.job.recovery.vm;

import com.company.product.api.plugin.features.job.model.StatefulJob;

public class VmRecoveryJobImpl implements VmRecoveryJob, StatefulJob {
}
