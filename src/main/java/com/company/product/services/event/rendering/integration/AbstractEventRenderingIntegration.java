package com.company.product.services.event.rendering.integration;

import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;

/**
 * Builds the descriptor from the message keys the platform names its objects with.
 */
public abstract class AbstractEventRenderingIntegration implements EventRenderingIntegration {

    protected JobTypeDescriptor describe(EventConstants.ACTIVITY activity, String keyHvType, String keySourceObject, String keyTargetObject,
                                         String keyDisk, String keySnapshot, String keyStorage, String keyHost) {
        return new JobTypeDescriptor(activity, keyHvType, keySourceObject, keyTargetObject, keyDisk, keySnapshot, keyStorage, keyHost);
    }
}
