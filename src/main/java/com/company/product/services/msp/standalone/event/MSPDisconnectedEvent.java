/*
 * Persistent notification event, id mt910, whose title names the MSP host and whose description
 * also includes the disconnect reason when one is given.
 */
package com.company.product.services.msp.standalone.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
    uuid = "05CA711F959F44EB9D0D3854AA84CC61",
    id = "mt910",
    isTransient = false,
    supportedSeverities = {
        PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING
    }
)
public class MSPDisconnectedEvent extends AbstractEvent {

   public MSPDisconnectedEvent(String mspHost, String reason) {
      
      setL7Title("notification.mt910.title", mspHost);

      // A null or empty reason selects the description1 key, which takes only the host.
      if (reason != null && !reason.isEmpty()) {
         setL7Description("notification.mt910.description", mspHost, reason);
      } else {
         setL7Description("notification.mt910.description1", mspHost);
      }
   }

}
