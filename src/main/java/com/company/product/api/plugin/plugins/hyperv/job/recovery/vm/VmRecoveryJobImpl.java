package com.company.product.api.plugin.plugins.hyperv.job.recovery.vm;

import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.plugins.hyperv.common.HypervHypervisorHostInfo;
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
	private HypervHypervisorHostInfo sourceHostInfo;
	private VmRecoveryMappingInfo mappingInfo;
	private String targetVmName;
	private String sourceSavepointIdentifier;
	private String lastSavepointUuid;
	private byte[] customState;
	private JobObjectInfo sourceVm;
	private boolean powerVmOn;
	private boolean generateMac;
	private String formattedJobStartDate;
}
