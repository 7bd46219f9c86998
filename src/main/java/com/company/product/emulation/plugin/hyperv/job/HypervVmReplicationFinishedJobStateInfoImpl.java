package com.company.product.emulation.plugin.hyperv.job;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.VmReplicationFinishedJobStateInfo;
import org.joda.time.DateTime;

/**
 * Result of a replication run: the replica, the savepoints made on it, the bytes copied and when
 * its snapshot was taken (null when no snapshot was made).
 */
public class HypervVmReplicationFinishedJobStateInfoImpl implements VmReplicationFinishedJobStateInfo {
	private final JobObjectInfo replicaVm;
	private final String[] savepointUuid;
	private final long total, totalUncompressed;
	private final Job.JobState state;
	private final String msg;
	private final DateTime createdSnapshotTime;

	public HypervVmReplicationFinishedJobStateInfoImpl(JobObjectInfo replicaVm, String[] savepointUuid, long total, long totalUncompressed,
			Job.JobState state, String msg, DateTime createdSnapshotTime) {
		this.replicaVm = replicaVm;
		this.savepointUuid = savepointUuid;
		this.total = total;
		this.totalUncompressed = totalUncompressed;
		this.state = state;
		this.msg = msg;
		this.createdSnapshotTime = createdSnapshotTime;
	}

	@Override
	public JobObjectInfo getReplicaVm() {
		return replicaVm;
	}

	@Override
	public String[] getSavepointUuid() {
		return savepointUuid;
	}

	@Override
	public DateTime getCreatedSnapshotTime() {
		return createdSnapshotTime;
	}

	public long getTotalCopied() {
		return total;
	}

	public long getTotalCopiedUncompressed() {
		return totalUncompressed;
	}

	@Override
	public Job.JobState getState() {
		return state;
	}

	public String getStateMessage() {
		return msg;
	}
}
