package com.company.product.hypervisors.physical.bmr.core.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;

@EventObject(uuid = "E94D82035AB65CBA9E569DEC3A569150", id = "bmr10", isTransient = true, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class BmrEventError10 extends AbstractEvent {

  // The target disk is smaller than the source disk. Names the source, the transporter of the booted machine and the target.
  public BmrEventError10(Identifiable sourceItem, String transporterName, String targetName, JobTypeDescriptor descriptor) {
    setL7Title("notification.bmr.has.failed");
    setL7Description("notification.bmr10.text", descriptor.getSourceObject(false), sourceItem.getName(), transporterName, targetName);
  }
}
