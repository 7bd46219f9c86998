package com.company.product.hypervisors.physical.bmr.core.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;

@EventObject(uuid = "07B56CAD3A225F8B111D42E8246FE49D", id = "bmr16", isTransient = true, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class BmrEventError16 extends AbstractEvent {

  // The target disk cannot be written. Names the source, the transporter of the booted machine and the target.
  public BmrEventError16(Identifiable sourceItem, String transporterName, String targetName, JobTypeDescriptor descriptor) {
    setL7Title("notification.bmr.has.failed");
    setL7Description("notification.bmr16.text", descriptor.getSourceObject(false), sourceItem.getName(), transporterName, targetName);
  }
}
