package com.company.product.hypervisors.physical.bmr.core.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;

@EventObject(uuid = "C23E04D380C3179CBE545C8161120923", id = "bmr17", isTransient = true, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class BmrEventError17 extends AbstractEvent {

  // The transporter of the booted machine reported a failure. Names the source and the transporter.
  public BmrEventError17(Identifiable sourceItem, String transporterName, JobTypeDescriptor descriptor) {
    setL7Title("notification.bmr.has.failed");
    setL7Description("notification.bmr17.text", descriptor.getSourceObject(false), sourceItem.getName(), transporterName);
  }
}
