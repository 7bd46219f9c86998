package com.company.product.services.ict.call;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.request.AbstractStoppableRequest;
import com.company.product.services.core.request.SupportsAsyncExecution;
import com.company.product.services.ict.IctService;

import java.util.Arrays;
import java.util.List;

import lombok.Getter;

/**
 * Runs ICT on all jobs that the reason affects; with hypervisor types given, only on the jobs of
 * those types.
 */
@Getter
public class RunIctOnAllJobsRequest extends AbstractStoppableRequest implements SupportsAsyncExecution {
  private IctService.REASON reason;
  private List<CommonConstants.HvType> hvTypes;
  private boolean async;

  public static RunIctOnAllJobsRequest sync(IctService.REASON reason, CommonConstants.HvType... hvTypes) {
    return new RunIctOnAllJobsRequest(reason, false, hvTypes);
  }

  public static RunIctOnAllJobsRequest async(IctService.REASON reason, CommonConstants.HvType... hvTypes) {
    return new RunIctOnAllJobsRequest(reason, true, hvTypes);
  }

  public RunIctOnAllJobsRequest(IctService.REASON reason, boolean async, CommonConstants.HvType... hvTypes) {
    this.reason = reason;
    this.async = async;
    this.hvTypes = Arrays.asList(hvTypes);
  }

  @Override
  public boolean isAsync() {
    return async;
  }
}
