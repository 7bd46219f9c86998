package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

import static com.company.product.services.inventory.core.type.InventoryTypeService.toVid;

@EventObject(uuid = "1DF475A4FE36434DA8E3BDD82EB104A7", id = "joex131", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class JobHasAzurePageBlobRepositoryAlarm extends AbstractJobEvent {

    public JobHasAzurePageBlobRepositoryAlarm(Job job, String repositoryName) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("notification.joex131.title", toVid(job), job.getName());
        setL7Description("notification.joex131.text", toVid(job), job.getName(), repositoryName);
    }
}
