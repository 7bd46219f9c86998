package com.company.product.api.plugin.plugins.hyperv.job.replication.backup;

import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class BackupReplicationJobImpl implements BackupReplicationJob, StatefulJob {
	private JobObjectInfo targetVm;
	private byte[] customState;
	private Object sourceBackupRepository;
	private Object targetVmName;
	private Object mappingInfo;
}
