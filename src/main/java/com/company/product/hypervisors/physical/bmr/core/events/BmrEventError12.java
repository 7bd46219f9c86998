package com.company.product.hypervisors.physical.bmr.core.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;

@EventObject(uuid = "86F6BC437DDCB90C47757CEAA84E9BB1", id = "bmr12", isTransient = true, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class BmrEventError12 extends AbstractEvent {

  // The transporter of the booted machine stopped answering. Names the source and the transporter.
  public BmrEventError12(Identifiable sourceItem, String transporterName, JobTypeDescriptor descriptor) {
    setL7Title("notification.bmr.has.failed");
    setL7Description("notification.bmr12.text", descriptor.getSourceObject(false), sourceItem.getName(), transporterName);
  }
}
