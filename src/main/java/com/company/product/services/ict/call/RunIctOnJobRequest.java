/*
 * Carries one job through an ICT run: the job, reason and async flag are fixed by the constructor,
 * while the applied-modification count and the lock-skip flag start at zero and false and are
 * filled in as results.
 */
package com.company.product.services.ict.call;

import com.company.product.services.core.request.AbstractStoppableRequest;
import com.company.product.services.core.request.SupportsAsyncExecution;
import com.company.product.services.ict.IctService;
import com.company.product.services.job.management.core.model.Job;

/**
 * Runs ICT on specific job, if it is supported.
 */
public class RunIctOnJobRequest extends AbstractStoppableRequest implements SupportsAsyncExecution {
  private Job job;
  private IctService.REASON reason;
  private boolean async;
  private int appliedModificationCount;
  private boolean skippedDueToApplyLock;

  public RunIctOnJobRequest(Job job, IctService.REASON reason, boolean async) {
    this.job = job;
    this.reason = reason;
    this.async = async;
  }

  public Job getJob() {
    return job;
  }

  public IctService.REASON getReason() {
    return reason;
  }

  @Override
  public boolean isAsync() {
    return async;
  }

  public int getAppliedModificationCount() {
    return appliedModificationCount;
  }

  /**
   * Accumulates, so repeated calls sum: calls with 4 and then 1 leave 5.
   */
  public void addAppliedModifications(int count) {
    appliedModificationCount += count;
  }

  public boolean isSkippedDueToApplyLock() {
    return skippedDueToApplyLock;
  }

  /**
   * Plain flag that callers set to mark the job as skipped; nothing in this class sets it on its
   * own.
   */
  public void setSkippedDueToApplyLock(boolean skippedDueToApplyLock) {
    this.skippedDueToApplyLock = skippedDueToApplyLock;
  }

}
