/*
 * Accumulates the outcome of running ICT across many jobs: a sum of applied modifications, counts
 * of failed and lock-skipped jobs, and two flags. Every mutator returns this, so calls can be
 * chained, and all counters start at zero.
 */
package com.company.product.services.ict.call;

public class RunIctOnAllJobsResponse {
  private int appliedModificationCount;
  private int failedJobCount;
  private int lockSkippedJobCount;
  private boolean concurrentIctSkip;
  private boolean asyncQueued;

  public RunIctOnAllJobsResponse() {
  }

  public int getAppliedModificationCount() {
    return appliedModificationCount;
  }

  /**
   * Adds to the total rather than replacing it, so per-job results sum up: adding 3 and then 2
   * leaves 5.
   */
  public RunIctOnAllJobsResponse addAppliedModifications(int count) {
    appliedModificationCount += count;
    return this;
  }

  public int getFailedJobCount() {
    return failedJobCount;
  }

  public RunIctOnAllJobsResponse incrementFailedJobCount() {
    failedJobCount++;
    return this;
  }

  public int getLockSkippedJobCount() {
    return lockSkippedJobCount;
  }

  public RunIctOnAllJobsResponse incrementLockSkippedJobCount() {
    lockSkippedJobCount++;
    return this;
  }

  public boolean isConcurrentIctSkip() {
    return concurrentIctSkip;
  }

  /**
   * Unlike the counters, the two flags are plain setters, so a later call overwrites an earlier
   * one.
   */
  public RunIctOnAllJobsResponse setConcurrentIctSkip(boolean concurrentIctSkip) {
    this.concurrentIctSkip = concurrentIctSkip;
    return this;
  }

  public boolean isAsyncQueued() {
    return asyncQueued;
  }

  public RunIctOnAllJobsResponse setAsyncQueued(boolean asyncQueued) {
    this.asyncQueued = asyncQueued;
    return this;
  }

}
