/*
 * Requests an ICT pass over ransomware exclusion items for one hypervisor type, with reason,
 * hvType and async all fixed at construction.
 */
package com.company.product.services.ict.call;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.request.AbstractStoppableRequest;
import com.company.product.services.core.request.SupportsAsyncExecution;
import com.company.product.services.ict.IctService;

import lombok.Getter;

/**
 * Detects and apply new changes to ransomware exclusion items.
 */
@Getter
public class RunIctOnRansomwareExclusionItemRequest extends AbstractStoppableRequest implements SupportsAsyncExecution {
  private IctService.REASON reason;
  private CommonConstants.HvType hvType;
  private boolean async;

  /**
   * Shortcut for a synchronous request, equivalent to calling the constructor with async false.
   */
  public static RunIctOnRansomwareExclusionItemRequest sync(IctService.REASON reason, CommonConstants.HvType hvType) {
    return new RunIctOnRansomwareExclusionItemRequest(reason, hvType, false);
  }

  public RunIctOnRansomwareExclusionItemRequest(IctService.REASON reason, CommonConstants.HvType hvType, boolean async) {
    this.reason = reason;
    this.async = async;
    this.hvType = hvType;
  }

  @Override
  public boolean isAsync() {
    return async;
  }

}
