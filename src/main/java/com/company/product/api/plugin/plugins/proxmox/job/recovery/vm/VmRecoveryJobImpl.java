package com.company.product.api.plugin.plugins.proxmox.job.recovery.vm;

import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.plugins.proxmox.common.ProxmoxHypervisorHostInfo;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class VmRecoveryJobImpl implements VmRecoveryJob, StatefulJob {
	private String name;
	private String uuid;
	private DateTime jobStartDate;
	private ProxmoxHypervisorHostInfo sourceHostInfo;
	private byte[] customState;
	private JobObjectInfo sourceVm;
	private VmRecoveryMappingInfo mappingInfo;
	private String targetVmName;
	private String sourceSavepointIdentifier;
	private String lastSavepointUuid;
	private boolean powerVmOn;
	private boolean generateMac;
	private String formattedJobStartDate;
	/**
	 * Whether the source VM belongs to a cluster.
	 */
	private boolean sourceVmClustered;

	public VmRecoveryJobImpl setSourceVm(JobObjectInfo sourceVm, boolean sourceVmClustered) {
		this.sourceVm = sourceVm;
		this.sourceVmClustered = sourceVmClustered;
		return this;
	}
}
