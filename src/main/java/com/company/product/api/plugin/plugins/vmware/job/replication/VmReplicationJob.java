package com.company.product.api.plugin.plugins.vmware.job.replication;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.plugins.vmware.job.common.TargetHostInfo;

public interface VmReplicationJob extends Job {
	String getTargetVm();

	Object getSourceVm();

	VmReplicationMappingInfo getVmMappingInfo();

	TargetHostInfo getTargetHostInfo();

	Object getVdiskMapping();

	String getTargetVmName();

}
