package com.company.product.hypervisors.physical.bmr.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;

@EventObject(uuid = "9028B654C626BAE28217D9F3CDED64DD", id = "bmr14", isTransient = true, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class BmrEventError14 extends AbstractEvent {

  // The target disk was not found (found false) or cannot be used (found true).
  public BmrEventError14(String targetName, boolean found, JobTypeDescriptor descriptor) {
    setL7Title("notification.bmr.has.failed");
    setL7Description(found ? "notification.bmr14.text1" : "notification.bmr14.text2", targetName, descriptor.getSourceObject(false));
  }
}
