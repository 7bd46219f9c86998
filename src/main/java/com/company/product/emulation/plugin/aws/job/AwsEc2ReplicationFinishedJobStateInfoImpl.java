/*
 * Holds the final result of a replication job: copied byte totals, the final job state and its
 * message, and optionally the replica uuid, AMI id and savepoint uuids. The short constructor
 * leaves the replica uuid and AMI id null. The longer constructor first delegates to the short
 * one, then fills those identifiers. Each getter returns its field directly, including the
 * savepoint array itself.
 */
package com.company.product.emulation.plugin.aws.job;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.plugins.aws.job.replication.AwsEc2ReplicationFinishedJobStateInfo;

public class AwsEc2ReplicationFinishedJobStateInfoImpl implements AwsEc2ReplicationFinishedJobStateInfo {

	/**
	 * Starts as an empty array so that an object built with the short constructor returns a
	 * non-null savepoint list.
	 */
	private String[] savepoints = new String[0];

	private String replicaUuid;

	private String amiId;

	private long totalCopied;

	private long totalCopiedUncompressed;

	private Job.JobState state;

	private String stateMessage;

	public AwsEc2ReplicationFinishedJobStateInfoImpl(long total, long totalUncompressed, Job.JobState state, String stateMessage) {
		this.totalCopied = total;
		this.totalCopiedUncompressed = totalUncompressed;
		this.state = state;
		this.stateMessage = stateMessage;
	}

	public AwsEc2ReplicationFinishedJobStateInfoImpl(String replicaUuid, String amiId, String[] savepointUuids, long total,
			long totalUncompressed,
			Job.JobState state, String stateMessage) {
		this(total, totalUncompressed, state, stateMessage);
		this.replicaUuid = replicaUuid;
		this.amiId = amiId;
		this.savepoints = savepointUuids;
	}

	public long getTotalCopied() {
		return totalCopied;
	}

	public long getTotalCopiedUncompressed() {
		return totalCopiedUncompressed;
	}

	@Override
	public Job.JobState getState() {
		return state;
	}

	public String getStateMessage() {
		return stateMessage;
	}

	@Override
	public String getReplicaUuid() {
		return replicaUuid;
	}

	@Override
	public String getAmiId() {
		return amiId;
	}

	@Override
	public String[] getSavepointUuid() {
		return savepoints;
	}

}
