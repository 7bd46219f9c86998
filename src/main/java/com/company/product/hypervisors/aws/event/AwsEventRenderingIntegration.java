package com.company.product.hypervisors.aws.event;

import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.event.rendering.integration.AbstractEventRenderingIntegration;

import org.springframework.stereotype.Service;

/**
 * Names the objects of AWS EC2 jobs in their events: instances (replicated into AMIs), volumes,
 * instance snapshots, regions and availability zones.
 */
@Service
public class AwsEventRenderingIntegration extends AbstractEventRenderingIntegration {

    @Override
    public JobTypeDescriptor describe(EventConstants.ACTIVITY activity, String sourceVid) {
        return describe(activity, "aws", "name.aws.ec2instance", EventConstants.ACTIVITY.REPLICATION == activity ? "name.aws.ami" : "name.aws.ec2instance",
                "name.aws.volume", "name.aws.ec2instance.snapshot", "name.aws.region", "name.aws.availability.zone");
    }
}
