/*
 * Decides whether monitoring entities may be saved by asking the injected licensing service about
 * the security analytics property; no entity or caller data takes part in the decision.
 */
package com.company.product.services.datasecurity.monitoring.facade.security;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.datasecurity.monitoring.dto.MonitoringDto;
import com.company.product.services.licensing.core.LicensingService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Permission <b>canSave()</b> check service.<br />
 *
 */
@Service("MonitoringSecurityCheckService")
public class MonitoringSecurityCheckService {
  @Autowired
  private LicensingService licensingService;

  /**
   * Permission check for saving entities, based on the security analytics license.<br />
   */
  public <T extends MonitoringDto> boolean canSave() {
    // Nothing is cached, so each call asks the licensing service afresh.
    return licensingService.canDo(LicensingConstants.PROPERTY.ALLOW_SECURITY_ANALYTICS, false);
  }
}
