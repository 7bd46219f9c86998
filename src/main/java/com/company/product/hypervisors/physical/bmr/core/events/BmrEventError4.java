package com.company.product.hypervisors.physical.bmr.core.events;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;

@EventObject(uuid = "254A361C6DD7D1D5F15581BC121CD373", id = "bmr4", isTransient = true, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class BmrEventError4 extends AbstractEvent {

  // The backup repository holding the recovery point is inaccessible. Names the source, its kind and the repository.
  public BmrEventError4(Identifiable sourceItem, BackupRepository repository, JobTypeDescriptor descriptor) {
    setL7Title("notification.bmr.has.failed");
    setL7Description("notification.bmr4.text", descriptor.getSourceObject(false), sourceItem.getName(), repository.getName());
  }
}
