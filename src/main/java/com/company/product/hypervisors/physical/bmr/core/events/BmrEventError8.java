package com.company.product.hypervisors.physical.bmr.core.events;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;

@EventObject(uuid = "326E7E4319CAF3AEAB7B9D0A3F750218", id = "bmr8", isTransient = true, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class BmrEventError8 extends AbstractEvent {

  // The recovery point could not be found in the backup repository. Names the source, its kind and the repository.
  public BmrEventError8(Identifiable sourceItem, BackupRepository repository, JobTypeDescriptor descriptor) {
    setL7Title("notification.bmr.has.failed");
    setL7Description("notification.bmr8.text", descriptor.getSourceObject(false), sourceItem.getName(), repository.getName());
  }
}
