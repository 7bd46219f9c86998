package com.company.product.services.event.rendering.integration;

import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;

/**
 * Describes, for the events of a platform, what a job of an activity works with.
 */
public interface EventRenderingIntegration {

    /**
     * The descriptor of the activity; the source item, when given, may change the names used (a VM
     * template rather than a VM, say).
     */
    JobTypeDescriptor describe(EventConstants.ACTIVITY activity, String sourceVid);
}
