/*
 * Builds a transient BMR failure notification, which may be raised as a warning or as an error,
 * and whose description text is filled in with only the given source name.
 */
package com.company.product.hypervisors.physical.bmr.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "4C73A00F5E6545B79C16537DE22D5CCF", id = "bmr21", isTransient = true, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class BmrEventError21 extends AbstractEvent {

  public BmrEventError21(String sourceName) {
    setL7Title("notification.bmr.has.failed");
    setL7Description("notification.bmr21.text", sourceName);
  }
}
