/*
 * Creates a job event at debug, info, warning or error severity about a source object, choosing
 * between two description texts depending on whether a site URL can be read from it.
 * resolveSiteUrl looks at the object's concrete type, OneDrive or SharePoint. The constructor
 * falls back to the generic text when no usable URL comes back.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.hypervisors.office365.discovery.core.model.OneDrive;
import com.company.product.hypervisors.office365.discovery.core.model.SharePoint;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;

import org.apache.commons.lang3.StringUtils;

import static com.company.product.services.inventory.core.type.InventoryTypeService.toVid;

@EventObject(
        uuid = "3F9A6C7E8B214D5A9F3C2A7E1B6D4C90",
        id = "joex145",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING}
)
public class EventJoex145 extends AbstractJobEvent {

    public EventJoex145(Job job, Identifiable sourceVm, JobTypeDescriptor descriptor) {
        this.setJobInfo(EventJobInfo.create(job.getId()));
        this.setRelatedVids(toVid(sourceVm));

        this.setL7Title("notification.joex145.title",
                Lang.lowercase(descriptor.getName(true)),
                sourceVm.getName(),
                descriptor.getTargetObject(false));

        String siteUrl = resolveSiteUrl(sourceVm);
        // isBlank covers null, empty and whitespace-only URLs alike. So a source that is neither
        // OneDrive nor SharePoint, or one whose URL is unset, gets the generic text without a URL
        // argument.
        if (StringUtils.isBlank(siteUrl)) {
            this.setL7Description("notification.joex145.text.generic",
                    sourceVm.getName(),
                    descriptor.getTargetObject(false));
        } else {
            // The URL-bearing text takes the URL as its first argument, which puts the VM name and
            // target object one place later than in the generic key.
            this.setL7Description("notification.joex145.text",
                    siteUrl,
                    sourceVm.getName(),
                    descriptor.getTargetObject(false));
        }
    }

    /** Resolve the source's site URL when the source is a OneDrive or SharePoint instance. */
    static String resolveSiteUrl(Identifiable source) {
        // OneDrive is tested first and answers with its web URL; SharePoint answers with its site
        // URL.
        if (source instanceof OneDrive) {
            return ((OneDrive) source).getWebUrl();
        }
        if (source instanceof SharePoint) {
            return ((SharePoint) source).getSiteUrl();
        }
        return null;
    }
}
