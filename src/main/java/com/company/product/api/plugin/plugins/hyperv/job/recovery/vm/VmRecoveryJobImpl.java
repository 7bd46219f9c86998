package com.company.product.api.plugin.plugins.hyperv.job.recovery.vm;

import com.company.product.api.plugin.features.job.model.StatefulJob;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class VmRecoveryJobImpl implements VmRecoveryJob, StatefulJob {
	private byte[] customState;
	private Object sourceVm;
}
