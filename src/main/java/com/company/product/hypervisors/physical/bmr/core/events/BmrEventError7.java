package com.company.product.hypervisors.physical.bmr.core.events;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;

@EventObject(uuid = "E2B77559868F11B151A96EC77A0FB1BE", id = "bmr7", isTransient = true, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class BmrEventError7 extends AbstractEvent {

  // The backup repository is locked by another activity. Names the source, its kind and the repository.
  public BmrEventError7(Identifiable sourceItem, BackupRepository repository, JobTypeDescriptor descriptor) {
    setL7Title("notification.bmr.has.failed");
    setL7Description("notification.bmr7.text", descriptor.getSourceObject(false), sourceItem.getName(), repository.getName());
  }
}
