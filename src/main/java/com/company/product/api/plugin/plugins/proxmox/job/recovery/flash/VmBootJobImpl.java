package com.company.product.api.plugin.plugins.proxmox.job.recovery.flash;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class VmBootJobImpl implements Job, StatefulJob {
	private JobObjectInfo targetVm;
	private String name;
	private String initialAnnotation;
	private String uuid;
	private DateTime jobStartDate;
	private byte[] customState;
}
