/*
 * Reads the live power state of one EC2 instance and saves it. run reattaches the instance and
 * builds an AwsEc2Cloud client from it, using gr, alerter, the branding resolver and the volatile
 * object service. It fetches the AWS SDK Instance by id, maps the SDK state name to
 * Ec2Instance.STATE, stamps the update time and saves the instance through gr. Failures are
 * wrapped in AwsDiscoveryServiceException.
 */
package com.company.product.hypervisors.aws.discovery.core.operations;

import com.company.product.hypervisors.aws.discovery.core.exception.AwsDiscoveryServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.util.AwsEc2Cloud;
import com.company.product.hypervisors.aws.util.AwsEc2CloudFactory;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.utils.DatetimeUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import software.amazon.awssdk.services.ec2.model.Instance;

@Component
public class RefreshInstancePowerStateOperation extends AbstractAwsEc2InstanceRefreshOperation {

    @Autowired
    private BrandingResolver brandingResolver;

    @Autowired
    private VolatileObjectService volatileObjectService;

    public void run(Ec2Instance ec2Instance) throws AwsDiscoveryServiceException {
        try {
            // The reattached copy replaces the parameter, so the client, the setters and gr.save
            // below all act on that copy.
            ec2Instance = gr.reattach(ec2Instance);

            AwsEc2Cloud awsEc2Cloud = AwsEc2CloudFactory.create(
                    ec2Instance,
                    gr,
                    alerter,
                    brandingResolver,
                    volatileObjectService
            );

            Instance instance = awsEc2Cloud.getInstance(ec2Instance.getInstanceId());

            // Only the state and the updated time change here; no other field of the instance is
            // refreshed.
            ec2Instance
                    .setState(Ec2Instance.STATE.getByValue(instance.state().nameAsString()))
                    .setUpdated(DatetimeUtils.getCurrentDatetime());

            gr.save(ec2Instance);
        } catch (Throwable t) {
            throw new AwsDiscoveryServiceException(t);
        }
    }
}
