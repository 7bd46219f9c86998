/*
 * Refreshes one EC2 instance on request: it discovers the instance by id in the request's region,
 * checks that exactly one instance came back, and hands the discovered context to updateInstance
 * to store it.
 */
package com.company.product.hypervisors.aws.discovery.core.operations;

import com.company.product.hypervisors.aws.discovery.core.call.AccountInstanceRequest;
import com.company.product.hypervisors.aws.discovery.core.call.AccountInstanceResponse;
import com.company.product.hypervisors.aws.discovery.core.exception.AwsDiscoveryServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.util.AwsDiscoveryContext;
import com.company.product.hypervisors.aws.discovery.core.util.DiscoveryServiceFactory;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.utils.DatetimeUtils;

import org.springframework.stereotype.Component;

@Component
public class AccountInstanceOperation extends AbstractAwsEc2InstanceRefreshOperation {

    public AccountInstanceResponse run(AccountInstanceRequest request) throws AwsDiscoveryServiceException {
        try {
            AwsDiscoveryItem di = gr.reattach(request.getDi());

            // The inherited alerter is passed to discovery along with the current time.
            AwsDiscoveryContext context = DiscoveryServiceFactory.create().discoverInstance(di, request.getRegionUuid(), request.getInstanceId(), DatetimeUtils.getCurrentDatetime(), alerter);

            // createInitialContext relies on this check when it takes the first instance of this
            // context; zero instances or several are rejected.
            if (context.getEc2Instances().size() != 1) {
                throw new FeatureNotSupportedException("EC2 instance not found: " + request.getInstanceId());
            }

            Ec2Instance ec2Instance = updateInstance(di, request.getRegionUuid(), context);

            return new AccountInstanceResponse()
                    .setEc2Instance(ec2Instance);
        } catch (Throwable t) {
            throw new AwsDiscoveryServiceException(t);
        }
    }
}
