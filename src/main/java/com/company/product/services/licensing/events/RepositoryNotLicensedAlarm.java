package com.company.product.services.licensing.events;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.management.core.model.Job;

/**
 * A job cannot use a repository that the licence does not cover.
 */
@EventObject(uuid = "58CEC3056473096B1CF111B4507036C6", id = "license.repository.not.licensed", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class RepositoryNotLicensedAlarm extends AbstractEvent {

    public RepositoryNotLicensedAlarm(Job job, Identifiable sourceItem, BackupRepository repository, JobTypeDescriptor descriptor, BrandingResolver brandingResolver) {
        setL7Title("notification.license.repository.not.licensed.title", descriptor.getName(true), sourceItem.getName(), repository.getName());
        setL7Description("notification.license.repository.not.licensed.text", job.getName(), sourceItem.getName(), repository.getName(), brandingResolver.getProductSalesEmail());
    }
}
