package com.company.product.api.plugin.plugins.hyperv.job.replication;

import com.company.product.api.plugin.plugins.hyperv.common.HypervHypervisorHostInfo;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;

public interface VmReplicationJob extends Job {
	JobObjectInfo getTargetVm();

	JobObjectInfo getSourceVm();

	java.util.Map<String, String> getVdiskMapping();

	HypervHypervisorHostInfo getSourceHostInfo();

	String getInitialAnnotation();

	String getTargetVmName();

}
