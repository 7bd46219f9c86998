/*
 * Refreshes one stored EC2 instance from AWS. run reads the instance's discovery item and region
 * inside a gr read closure, then asks the discovery service for that instance id. It branches on
 * the EC2 instances in the returned context: none marks the stored instance NOT_FOUND, and a
 * single INACCESSIBLE one marks it INACCESSIBLE. More than one fails the operation, and any other
 * single result is applied through the inherited updateInstance. Every failure comes out as
 * AwsDiscoveryServiceException.
 */
package com.company.product.hypervisors.aws.discovery.core.operations;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.aws.discovery.core.call.RefreshInstanceRequest;
import com.company.product.hypervisors.aws.discovery.core.exception.AwsDiscoveryServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.util.AwsDiscoveryContext;
import com.company.product.hypervisors.aws.discovery.core.util.DiscoveryServiceFactory;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.utils.DatetimeUtils;

import org.springframework.stereotype.Component;

@Component
public class RefreshInstanceOperation extends AbstractAwsEc2InstanceRefreshOperation {

    public void run(RefreshInstanceRequest request) throws AwsDiscoveryServiceException {
        try {
            Ec2Instance instance = gr.reattach(request.getEc2Instance());

            // The related discovery item and region are read inside readAndReturn and reattached
            // again before use. The cast depends on the closure returning the pair in the order
            // (discovery item, region).
            Pair<AwsDiscoveryItem, Region> info = (Pair<AwsDiscoveryItem, Region>) gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    Ec2Instance instanceLocal = gr.reattach(instance);

                    return (T) new ImmutablePair<>(
                            instanceLocal.getDiscoveryItem(),
                            instanceLocal.getRegion()
                    );
                }
            });

            AwsDiscoveryItem di = gr.reattach(info.getOne());
            Region region = gr.reattach(info.getTwo());

            // The request is made with the current time as its timestamp and alerter for
            // reporting; the returned context carries the EC2 instances discovered for this id.
            AwsDiscoveryContext context = DiscoveryServiceFactory.create().discoverInstance(
                    di,
                    region.getUuid(),
                    instance.getInstanceId(),
                    DatetimeUtils.getCurrentDatetime(),
                    alerter
            );

            // The checks run in this order. Zero instances gives NOT_FOUND. Exactly one instance
            // that is INACCESSIBLE sets only the condition and the updated time on the stored
            // copy. Two or more instances raise an error. Exactly one instance in any other
            // condition gets a full update.
            if (context.getEc2Instances().isEmpty()) {
                gr.write(() -> {
                    Ec2Instance instanceLocal = gr.reattach(instance);

                    instanceLocal
                            .setUpdated(DatetimeUtils.getCurrentDatetime())
                            .setCondition(Hierarchical.CONDITION.NOT_FOUND);
                });
            } else if (context.getEc2Instances().size() == 1 && context.getEc2Instances().get(0).getCondition() == Hierarchical.CONDITION.INACCESSIBLE) {
                gr.write(() -> {
                    Ec2Instance instanceLocal = gr.reattach(instance);

                    instanceLocal
                            .setUpdated(DatetimeUtils.getCurrentDatetime())
                            .setCondition(Hierarchical.CONDITION.INACCESSIBLE);
                });
            } else if (context.getEc2Instances().size() > 1) {
                // More than one match for a single instance id is refused with
                // FeatureNotSupportedException, which the outer catch then wraps.
                throw new FeatureNotSupportedException("EC2 instance not found: " + instance.getUuid());
            } else {
                updateInstance(
                        di,
                        region.getUuid(),
                        context
                );
            }
        } catch (Throwable t) {
            throw new AwsDiscoveryServiceException(t);
        }
    }
}
