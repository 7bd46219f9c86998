package com.company.product.api.plugin.plugins.hyperv.job.replication;

import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class VmReplicationJobImpl implements VmReplicationJob, StatefulJob {
	private JobObjectInfo targetVm;
	private byte[] customState;
	private Object sourceVm;
	private Object vdiskMapping;
	private Object sourceHostInfo;
	private String initialAnnotation;
	private Object targetVmName;
}
