package com.company.product.hypervisors.physical.bmr.core.events;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;

@EventObject(uuid = "F6880CFD61FFE44B3C25E7EBE847AE05", id = "bmr3", isTransient = true, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class BmrEventError3 extends AbstractEvent {

  // The backup repository could not be read for the recovery. Names the source, its kind and the repository.
  public BmrEventError3(Identifiable sourceItem, BackupRepository repository, JobTypeDescriptor descriptor) {
    setL7Title("notification.bmr.has.failed");
    setL7Description("notification.bmr3.text", descriptor.getSourceObject(false), sourceItem.getName(), repository.getName());
  }
}
