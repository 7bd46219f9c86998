package com.company.product.hypervisors.physical.bmr.core.events;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;

@EventObject(uuid = "2F1F2398752F6DF125ED0E2828DA5101", id = "bmr15", isTransient = true, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class BmrEventError15 extends AbstractEvent {

  // The backup repository is out of space or detached. Names the source, its kind and the repository.
  public BmrEventError15(Identifiable sourceItem, BackupRepository repository, JobTypeDescriptor descriptor) {
    setL7Title("notification.bmr.has.failed");
    setL7Description("notification.bmr15.text", descriptor.getSourceObject(false), sourceItem.getName(), repository.getName());
  }
}
