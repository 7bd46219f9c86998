package com.company.product.hypervisors.oraclerman.event;

import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.event.rendering.integration.AbstractEventRenderingIntegration;

import org.springframework.stereotype.Service;

/**
 * Names the objects of Oracle RMAN jobs in their events: a database is backed up whole, so it
 * stands for the disk and snapshot as well; its discovery item is the host.
 */
@Service
public class OracleRmanEventRenderingIntegration extends AbstractEventRenderingIntegration {

    @Override
    public JobTypeDescriptor describe(EventConstants.ACTIVITY activity, String sourceVid) {
        return describe(activity, "oraclerman", "name.oracle.rman.database", "name.oracle.rman.database", "name.oracle.rman.database",
                "name.oracle.rman.database", "common.storage", "name.oracle.rman.discovery.item");
    }
}
