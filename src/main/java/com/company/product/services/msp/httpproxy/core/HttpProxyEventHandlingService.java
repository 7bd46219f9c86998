/*
 * Routes tenant-enable, license-install and debug-config events to either the server proxy service
 * or the client proxy service. Multitenancy mode and master-tenant status choose the side, and
 * every call is gated by canConnectToMsp, so nothing is forwarded unless the installed license
 * allows MSP connections. Each target service receives a no-argument notification and does its own
 * work.
 */
package com.company.product.services.msp.httpproxy.core;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.events.NewLicenseInstalledEvent;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.util.debug.event.DebugConfigChangedEvent;
import com.company.product.services.util.logging.Alerter;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Event handling service for HTTP Proxy
 *
 */
@Service
public class HttpProxyEventHandlingService implements TenantLifecycleAware {
  
  @Autowired
  @Qualifier("AlerterHttpProxy")
  private Alerter alerter;
  
  @Autowired
  private HttpProxyServerService httpProxyServerService;
  
  @Autowired
  private HttpProxyClientService httpProxyClientService;
  
  @Autowired
  private LicensingService licensingService;
  
  /**
   * Runs after injection, so the alerter is available, and registers this instance with it.
   */
  @PostConstruct
  private void init() {
    alerter.addListenersForInstance(this);
  }
  
  /**
   * The two checks are independent, so a master tenant outside multitenancy mode notifies both
   * services. Any failure is reported through the alerter instead of propagating to the lifecycle
   * caller.
   */
  @Override
  public void tenantAfterEnable(TenantLifecycleRequest request){
    try {
      if(request.isMasterTenant() && canConnectToMsp()) {
        httpProxyServerService.onTenantAfterEnable();
      }
      
      if(!MultitenancyInfoService.isMultitenancyModeEnabled() && canConnectToMsp()) {
        httpProxyClientService.onTenantAfterEnable();
      }
    } catch(Throwable t) {
      alerter.error(t);
    }
  }
  
  /**
   * The mode check makes the two branches exclusive: the server service is told in multitenancy
   * mode, and the client service otherwise.
   */
  @EventListener
  private void onNewLicenseInstalled(NewLicenseInstalledEvent event) throws Exception{
    if(MultitenancyInfoService.isMultitenancyModeEnabled() && canConnectToMsp()) {
      httpProxyServerService.onNewLicenseInstalled();
    }
      
    if(!MultitenancyInfoService.isMultitenancyModeEnabled() && canConnectToMsp()) {
      httpProxyClientService.onNewLicenseInstalled();
    }
  }

  @EventListener
  private void onDebugConfigChanged(DebugConfigChangedEvent event){
    if(!MultitenancyInfoService.isMasterTenant()) {
      return; // NO NEED TO NOTIFY TENANTS BY THIS EVENT!!!
    }

    if(canConnectToMsp()) {
      httpProxyServerService.onDebugConfigChanged();
    }
  }
  
  /**
   * True when the license allows adding an MSP, with false passed as the default, and the license
   * is not both expired and past its grace period. An expired license still in grace keeps
   * connections allowed.
   */
  private boolean canConnectToMsp() {
    return licensingService.canDo(LicensingConstants.PROPERTY.ALLOW_ADD_MSP, false)
        && !(licensingService.isExpiredLicense() && licensingService.isGracePeriodModeEnded());
  }
  
}
