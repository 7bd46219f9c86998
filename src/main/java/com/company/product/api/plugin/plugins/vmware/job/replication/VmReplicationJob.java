package com.company.product.api.plugin.plugins.vmware.job.replication;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.plugins.vmware.job.common.TargetHostInfo;
import java.util.Map;

public interface VmReplicationJob extends Job {
	JobObjectInfo getTargetVm();

	JobObjectInfo getSourceVm();

	VmReplicationMappingInfo getVmMappingInfo();

	TargetHostInfo getTargetHostInfo();

	Map<String, String> getVdiskMapping();

	String getTargetVmName();

}
