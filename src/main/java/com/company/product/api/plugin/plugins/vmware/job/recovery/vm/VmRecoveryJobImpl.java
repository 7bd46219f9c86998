package com.company.product.api.plugin.plugins.vmware.job.recovery.vm;

import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

/**
 * A recovery of a VMware VM from one of its recovery points (a failover of a replica): the
 * replica, the recovery point to go back to, and how its NICs are to be connected.
 */
@Getter
@Setter
@Accessors(chain = true)
public class VmRecoveryJobImpl implements VmRecoveryJob, StatefulJob {
	private String name;
	private String uuid;
	private DateTime jobStartDate;
	private VmwareHypervisorHostInfo sourceHostInfo;
	private VmRecoveryMappingInfo mappingInfo;
	private String targetVmName;
	private String sourceSavepointIdentifier;
	private String lastSavepointUuid;
	private byte[] customState;
	private JobObjectInfo sourceVm;
	private boolean powerVmOn;
	/**
	 * Whether the replica is kept by real-time replication rather than by replication runs.
	 */
	private boolean realtimeReplica;
	private String formattedJobStartDate;
}
