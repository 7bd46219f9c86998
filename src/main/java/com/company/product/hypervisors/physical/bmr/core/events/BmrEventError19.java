package com.company.product.hypervisors.physical.bmr.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "4351CE73B44322E06BACB75FF4C5A469", id = "bmr19", isTransient = true, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class BmrEventError19 extends AbstractEvent {

  // The recovery was stopped by the given user.
  public BmrEventError19(String userName) {
    setL7Title("notification.bmr.has.stopped");
    setL7Description("notification.bmr19.text", userName);
  }
}
