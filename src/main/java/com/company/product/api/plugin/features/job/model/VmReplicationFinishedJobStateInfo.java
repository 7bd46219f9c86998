package com.company.product.api.plugin.features.job.model;

import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;
import org.joda.time.DateTime;

public interface VmReplicationFinishedJobStateInfo extends FinishedJobStateInfo {
	JobObjectInfo getReplicaVm();

	String[] getSavepointUuid();

	Job.JobState getState();

	DateTime getCreatedSnapshotTime();

}
