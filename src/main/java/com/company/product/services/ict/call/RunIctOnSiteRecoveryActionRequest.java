package com.company.product.services.ict.call;

import com.company.product.services.core.request.AbstractStoppableRequest;
import com.company.product.services.core.request.SupportsAsyncExecution;
import com.company.product.services.ict.IctService;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;

import lombok.Getter;

/**
 * Runs ICT on one action of a site recovery job.
 */
@Getter
public class RunIctOnSiteRecoveryActionRequest extends AbstractStoppableRequest implements SupportsAsyncExecution {
  private SiteRecoveryAction action;
  private IctService.REASON reason;
  private boolean async;

  public RunIctOnSiteRecoveryActionRequest(SiteRecoveryAction action, IctService.REASON reason, boolean async) {
    this.action = action;
    this.reason = reason;
    this.async = async;
  }

  @Override
  public boolean isAsync() {
    return async;
  }
}
