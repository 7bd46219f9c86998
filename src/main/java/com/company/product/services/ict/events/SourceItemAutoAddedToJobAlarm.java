/*
 * Builds a persistent job event saying that a source item was added to a job automatically. The
 * constructor records the item's id and type uuid as the two numeric parameters and links the
 * item's vid and the job id. It fills the ict4 title and description with the item name and a
 * source-object label.
 */
package com.company.product.services.ict.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.keys.I18nKeyUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.Job;

/**
 * Registered under id ict4 as non-transient, with debug, error, info and warning severities.
 */
@EventObject(
    uuid = "8A9E9ED63A645DC9013A6600A72C0002",
    id = "ict4",
    isTransient = false,
    supportedSeverities = {
                           PlatformEventConstants.SEVERITY.DEBUG,
                           PlatformEventConstants.SEVERITY.ERROR,
                           PlatformEventConstants.SEVERITY.INFO,
                           PlatformEventConstants.SEVERITY.WARNING}
)
public class SourceItemAutoAddedToJobAlarm extends AbstractJobEvent implements ParameterAware {

  private Long objectId;
  private Long rParam;

  public SourceItemAutoAddedToJobAlarm(Job job, Identifiable sourceItem, JobTypeDescriptor describe) {
    TypeInfo sourceItemType = InventoryTypeService.getTypeInfoFromInstance(sourceItem);
    this.objectId = sourceItem.getId();
    this.rParam = sourceItemType.getTypeUuid();
    setJobInfo(EventJobInfo.create(job.getId()));
    setRelatedVids(InventoryTypeService.toVid(sourceItem));
    // Backup copy jobs use the common.backup i18n key as the label, while other job types ask the
    // descriptor, so describe is only read for jobs that are not backup copies. Calling equals on
    // the constant means a null job type counts as not backup copy.
    Object sourceObject = Job.TYPE.BACKUP_COPY.equals(job.getType())
        ? I18nKeyUtils.i18nKey("common.backup") : describe.getSourceObject(false);
    setL7Title("notification.ict4.title", sourceItem.getName(), sourceObject);
    setL7Description("notification.ict4.text", sourceItem.getName(), sourceObject);
  }

  // Both parameters come from the source item, not from the job.
  @Override
  public Long getLParam() {
    return objectId;
  }

  @Override
  public Long getRParam() {
    return rParam;
  }

}
