package com.company.product.services.ict.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

@EventObject(
    uuid = "1FF1DF75E55696F821F63300F2BA2569",
    id = "ict29",
    isTransient = false,
    supportedSeverities = {
                           PlatformEventConstants.SEVERITY.DEBUG,
                           PlatformEventConstants.SEVERITY.ERROR,
                           PlatformEventConstants.SEVERITY.INFO,
                           PlatformEventConstants.SEVERITY.WARNING}
)
public class LastSavepointNotFoundFirstRunAlarm extends AbstractJobEvent {

  // The target's last recovery point was not found, so the run starts over with a full one. The
  // value is the recovery point that the plugin looked for.
  public LastSavepointNotFoundFirstRunAlarm(Job job, String targetName, String savepoint) {
    setJobInfo(EventJobInfo.create(job.getId()));
    setL7Title("notification.ict29.title", targetName);
    setL7Description("notification.ict29.text", targetName, savepoint, job.getName());
  }
}
