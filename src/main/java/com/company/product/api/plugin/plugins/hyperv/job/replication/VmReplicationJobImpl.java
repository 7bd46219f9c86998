package com.company.product.api.plugin.plugins.hyperv.job.replication;

import com.company.product.api.plugin.plugins.hyperv.common.HypervHypervisorHostInfo;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.hyperv.job.common.TargetHostInfo;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class VmReplicationJobImpl implements VmReplicationJob, StatefulJob {
	private JobObjectInfo targetVm;
	private String name;
	private String uuid;
	private DateTime jobStartDate;
	private TransporterHostInfo sourceTransporter;
	private TransporterHostInfo targetTransporter;
	private TransporterHostInfo sourceRelayTransporter;
	private TransporterHostInfo targetRelayTransporter;
	private TargetHostInfo targetHostInfo;
	private TargetHostInfo replicaHostInfo;
	private int disksToProcess;
	private byte[] customState;
	private JobObjectInfo sourceVm;
	private java.util.Map<String, String> vdiskMapping;
	private HypervHypervisorHostInfo sourceHostInfo;
	private String initialAnnotation;
	private String targetVmName;
}
