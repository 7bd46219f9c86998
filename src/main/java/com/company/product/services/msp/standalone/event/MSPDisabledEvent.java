/*
 * Persistent notification event, id mt916, with title and description localized from message keys
 * and filled with the MSP host. It supports info, error and warning severities.
 */
package com.company.product.services.msp.standalone.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
    uuid = "3F65077C98284DFF9E3E9008A86469EF",
    id = "mt916",
    isTransient = false,
    supportedSeverities = {
        PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING
    }
)
public class MSPDisabledEvent extends AbstractEvent {

   public MSPDisabledEvent(String mspHost) {
      setL7Title("notification.mt916.title", mspHost);
      setL7Description("notification.mt916.description", mspHost);
   }
   
}
