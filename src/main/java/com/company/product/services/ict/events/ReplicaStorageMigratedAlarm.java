package com.company.product.services.ict.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;

import java.util.List;

import lombok.Getter;

@EventObject(
    uuid = "0A1A35012D410FC4699B993C3A8E0BE4",
    id = "ict.replica.storage.migrated",
    isTransient = false,
    supportedSeverities = {
                           PlatformEventConstants.SEVERITY.DEBUG,
                           PlatformEventConstants.SEVERITY.ERROR,
                           PlatformEventConstants.SEVERITY.INFO,
                           PlatformEventConstants.SEVERITY.WARNING}
)
@Getter
public class ReplicaStorageMigratedAlarm extends AbstractJobEvent {

  /**
   * The storage the replica was moved to, or null when only disks moved.
   */
  private final String storageVid;

  /**
   * The disk mappings with the targets the disks were moved to.
   */
  private final List<ComponentMapping> migratedComponentMappings;

  // The replica of the job object was moved to other storage on the target; applying the change
  // makes the job follow it.
  public ReplicaStorageMigratedAlarm(Job job, SourceObject sourceObject, String storageVid, List<ComponentMapping> migratedComponentMappings) {
    this.storageVid = storageVid;
    this.migratedComponentMappings = migratedComponentMappings;
    setJobInfo(EventJobInfo.create(job.getId()));
    setRelatedVids(sourceObject.getTargetVid());
    setL7Title("notification.ict.replica.storage.migrated.title", sourceObject.getTargetCurrentName());
    setL7Description("notification.ict.replica.storage.migrated.text", sourceObject.getTargetCurrentName(), job.getName());
  }
}
