package com.company.product.hypervisors.physical.bmr.core.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;

@EventObject(uuid = "0C435CCDE70AA5894D048081AFFE3977", id = "bmr13", isTransient = true, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class BmrEventError13 extends AbstractEvent {

  // The recovery point has no bootable system volume.
  public BmrEventError13(Identifiable sourceItem, JobTypeDescriptor descriptor) {
    setL7Title("notification.bmr.has.failed");
    setL7Description("notification.bmr13.text", descriptor.getSourceObject(false), sourceItem.getName());
  }
}
