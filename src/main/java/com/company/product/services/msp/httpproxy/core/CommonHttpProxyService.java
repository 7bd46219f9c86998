/*
 * Base class shared by the client-side and server-side proxy services, giving subclasses an
 * injected alerter and a localized label that sorts a duration into three levels.
 */
package com.company.product.services.msp.httpproxy.core;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Common object that is shared between client proxy and server proxy
 *
 */
public abstract class CommonHttpProxyService {
  
  @Autowired
  @Qualifier("AlerterHttpProxy")
  protected Alerter alerter;
  
  @Autowired
  protected GenericResolver gr;
  
  /**
   * The thresholds are strict: 12000 gives the too-long label, 7000 or exactly 10000 gives long,
   * and 5000 or less gives ok.
   */
  protected String getDurationLevel(long duration) {
    if(duration > 10000L) {
      return Lang.get("service.http.proxy.client.duration.level.toolong");
    }
    
    if(duration > 5000L) {
      return Lang.get("service.http.proxy.client.duration.level.long");
    }
    
    return Lang.get("service.http.proxy.client.duration.level.ok");
  }
  
}
