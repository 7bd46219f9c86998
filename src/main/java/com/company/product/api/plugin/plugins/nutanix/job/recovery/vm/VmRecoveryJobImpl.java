package com.company.product.api.plugin.plugins.nutanix.job.recovery.vm;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.plugins.nutanix.common.NutanixHypervisorHostInfo;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class VmRecoveryJobImpl implements Job, StatefulJob {
	private String name;
	private String uuid;
	private DateTime jobStartDate;
	private NutanixHypervisorHostInfo sourceHostInfo;
	private JobObjectInfo sourceVm;
	private VmRecoveryMappingInfo mappingInfo;
	private String targetVmName;
	private String sourceSavepointIdentifier;
	private String lastSavepointUuid;
	private boolean powerVmOn;
	private boolean generateMac;
	private String formattedJobStartDate;
	private byte[] customState;
}
