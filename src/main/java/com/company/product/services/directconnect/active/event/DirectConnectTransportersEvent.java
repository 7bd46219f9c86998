/*
 * Builds a localized event that reports how many transporters are waiting. It fills the title and
 * description templates with the count and a singular or plural transporter noun.
 */
package com.company.product.services.directconnect.active.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.keys.I18nKeyUtils;

@EventObject(
  uuid = "8A9E9EEF3D922965013D922D09F30006",
  id = "dc3w",
  isTransient = false,
  unique = true,
  supportsJobs = false,
  supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR })
  
public class DirectConnectTransportersEvent extends AbstractEvent {
	
    // The noun depends on count alone. A count of 3 picks the plural key, while 1, 0 or a negative
    // count picks the singular key. The same count and noun then fill both the title key and the
    // description key.
    public DirectConnectTransportersEvent(int count) {
        final Object transporterText = (count > 1) ? I18nKeyUtils.i18nKey("service.active.dc.count.waiting.event.transporters.text") : I18nKeyUtils.i18nKey("service.active.dc.count.waiting.event.transporter.text");
        
        setL7Title("service.active.dc.count.waiting.event.title", count, transporterText);	
        setL7Description("service.active.dc.count.waiting.event.text", count, transporterText);        
    }
}
