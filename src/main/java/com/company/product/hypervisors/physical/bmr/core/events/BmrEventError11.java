package com.company.product.hypervisors.physical.bmr.core.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;

@EventObject(uuid = "56CEE7D3994AE7DF2FFD0CB4666D4DEF", id = "bmr11", isTransient = true, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class BmrEventError11 extends AbstractEvent {

  // The transporter of the booted machine cannot be reached. Names the source and the transporter.
  public BmrEventError11(Identifiable sourceItem, String transporterName, JobTypeDescriptor descriptor) {
    setL7Title("notification.bmr.has.failed");
    setL7Description("notification.bmr11.text", descriptor.getSourceObject(false), sourceItem.getName(), transporterName);
  }
}
