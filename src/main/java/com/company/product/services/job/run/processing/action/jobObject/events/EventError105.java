/*
 * Defines an event that is not tied to a job, with two constructors that share one title and
 * description template and differ only in which word names the affected object.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.Lang;

@EventObject(uuid = "8A9E9EC3448914380144891438F60000", id = "error105", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError105 extends AbstractEvent {

    // Without a descriptor, the object word falls back to the common.vm key, and the description
    // receives only the reason.
    public EventError105(final String actionName, final String vmName, final String reason) {
        setL7Title("notification.error105.title", actionName, vmName, Lang.toKey("common.vm"));
        setL7Description("notification.error105.text", reason);
    }

    // The object word comes from the descriptor's source object, so non-VM job types get their own
    // noun in the title.
    public EventError105(final String actionName, final String vmName, final String reason, final JobTypeDescriptor jobTypeDescriptor) {
        setL7Title("notification.error105.title", actionName, vmName, jobTypeDescriptor.getSourceObject(false));
        setL7Description("notification.error105.text", reason);
    }
}
