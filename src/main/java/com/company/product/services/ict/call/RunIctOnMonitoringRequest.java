package com.company.product.services.ict.call;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.request.AbstractStoppableRequest;
import com.company.product.services.core.request.SupportsAsyncExecution;
import com.company.product.services.ict.IctService;

import lombok.Getter;

/**
 * Detects and applies changes to the monitored items of one hypervisor type.
 */
@Getter
public class RunIctOnMonitoringRequest extends AbstractStoppableRequest implements SupportsAsyncExecution {
  private IctService.REASON reason;
  private CommonConstants.HvType hvType;
  private boolean async;

  public RunIctOnMonitoringRequest(IctService.REASON reason, CommonConstants.HvType hvType, boolean async) {
    this.reason = reason;
    this.hvType = hvType;
    this.async = async;
  }

  @Override
  public boolean isAsync() {
    return async;
  }
}
