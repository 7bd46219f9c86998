package com.company.product.api.plugin.plugins.proxmox.job.recovery.vm;

import com.company.product.api.plugin.features.job.model.StatefulJob;

public class VmRecoveryJobImpl implements VmRecoveryJob, StatefulJob {
}
