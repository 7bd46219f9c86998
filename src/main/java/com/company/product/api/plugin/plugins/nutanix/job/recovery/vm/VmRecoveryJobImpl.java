package com.company.product.api.plugin.plugins.nutanix.job.recovery.vm;

import com.company.product.api.plugin.features.job.model.Job;

import com.company.product.api.plugin.features.job.model.StatefulJob;

public class VmRecoveryJobImpl implements Job, StatefulJob {
}
