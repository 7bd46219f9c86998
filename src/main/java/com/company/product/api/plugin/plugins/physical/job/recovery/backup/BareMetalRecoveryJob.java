package com.company.product.api.plugin.plugins.physical.job.recovery.backup;

import com.company.product.api.plugin.features.job.model.Job;

public interface BareMetalRecoveryJob extends Job {
}
