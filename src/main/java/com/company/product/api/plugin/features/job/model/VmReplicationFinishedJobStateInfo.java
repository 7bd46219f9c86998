package com.company.product.api.plugin.features.job.model;

import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;
import org.joda.time.DateTime;

/**
 * The last report of a replication job: the replica, its savepoints and when its snapshot was taken.
 */
public interface VmReplicationFinishedJobStateInfo extends FinishedJobStateInfo {

	JobObjectInfo getReplicaVm();

	String[] getSavepointUuid();

	DateTime getCreatedSnapshotTime();
}
