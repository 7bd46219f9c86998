/*
 * Defines an event that is not tied to a job, built from an action name, a VM name and a reason.
 * The object word comes either from the common.vm key or from a job type descriptor.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.Lang;

@EventObject(uuid = "8A9E9EC34489143801448D75C6800001", id = "error106", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError106 extends AbstractEvent {

    public EventError106(final String actionName, final String vmName, final String reason) {
        setL7Title("notification.error106.title", actionName, vmName, Lang.toKey("common.vm"));
        // Unlike the title, the description repeats the VM name and the object word around the
        // reason, so both templates need the same noun.
        setL7Description("notification.error106.text", vmName, reason, Lang.toKey("common.vm"));
    }

    public EventError106(final String actionName, final String vmName, final String reason, final JobTypeDescriptor jobTypeDescriptor) {
        // getSourceObject(false) is called for both the title and the description so that the two
        // use the same descriptor wording.
        setL7Title("notification.error106.title", actionName, vmName, jobTypeDescriptor.getSourceObject(false));
        setL7Description("notification.error106.text", vmName, reason, jobTypeDescriptor.getSourceObject(false));
    }

}
