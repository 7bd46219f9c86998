/*
 * Holds the outcome of a finished VM replication job as fixed values: the replica VM info, the
 * savepoint ids, two copied totals, the job state with its message, and the snapshot creation
 * time. The constructor sets every field once, and each getter returns its field unchanged, so the
 * object has no logic beyond one null rule for the message.
 */
package com.company.product.emulation.plugin.nutanix.job;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.VmReplicationFinishedJobStateInfo;

import java.util.Objects;

import org.joda.time.DateTime;

public class NutanixVmReplicationFinishedJobStateInfoImpl implements VmReplicationFinishedJobStateInfo {
  private final JobObjectInfo replica;
  private final String[] savepointUuid;
  private final long total;
  private final long totalUncompressed;
  private final Job.JobState state;
  private final String stateMessage;
  private final DateTime createdSnapshotTime;

  public NutanixVmReplicationFinishedJobStateInfoImpl(JobObjectInfo replica,
                                                      String[] savepointUuid,
                                                      long total,
                                                      long totalUncompressed,
                                                      Job.JobState state,
                                                      String stateMessage,
                                                      DateTime createdSnapshotTime) {
    this.replica = replica;
    // The array reference is kept exactly as passed and handed back by getSavepointUuid, so the
    // caller and every reader share one array.
    this.savepointUuid = savepointUuid;
    this.total = total;
    this.totalUncompressed = totalUncompressed;
    this.state = state;
    // A null message becomes the empty string, so getStateMessage never returns null; the other
    // fields stay null if given null.
    this.stateMessage = Objects.requireNonNullElse(stateMessage, "");
    this.createdSnapshotTime = createdSnapshotTime;

  }

  public long getTotalCopied() {
    return total;
  }

  public long getTotalCopiedUncompressed() {
    return totalUncompressed;
  }

  @Override
  public JobObjectInfo getReplicaVm() {
    return replica;
  }

  @Override
  public String[] getSavepointUuid() {
    return savepointUuid;
  }

  @Override
  public Job.JobState getState() {
    return state;
  }

  public String getStateMessage() {
    return stateMessage;
  }

  @Override
  public DateTime getCreatedSnapshotTime() {
    return createdSnapshotTime;
  }


}
