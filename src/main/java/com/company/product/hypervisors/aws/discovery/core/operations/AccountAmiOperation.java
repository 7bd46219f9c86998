/*
 * Refreshes one AMI on request: it reattaches the request's discovery item, discovers the image by
 * AMI id in the given region, and stores it through updateAmi under the request's replica uuid.
 */
package com.company.product.hypervisors.aws.discovery.core.operations;

import com.company.product.hypervisors.aws.discovery.core.call.AccountAmiRequest;
import com.company.product.hypervisors.aws.discovery.core.call.AccountAmiResponse;
import com.company.product.hypervisors.aws.discovery.core.exception.AwsDiscoveryServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.util.DiscoveryServiceFactory;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.utils.DatetimeUtils;

import org.springframework.stereotype.Component;

@Component
public class AccountAmiOperation extends AbstractAwsAmiRefreshOperation {

    public AccountAmiResponse run(final AccountAmiRequest request) throws AwsDiscoveryServiceException {
        try {
            AwsDiscoveryItem di = gr.reattach(request.getDi());

            Ami ami = DiscoveryServiceFactory.create().discoverImage(di, request.getRegionUuid(), request.getAmiId(), DatetimeUtils.getCurrentDatetime());

            // A missing image is reported as FeatureNotSupportedException, which the catch below
            // wraps like every other failure.
            if (ami == null) {
                throw new FeatureNotSupportedException("AMI not found: " + request.getAmiId());
            }

            ami = updateAmi(request.getReplicaUuid(), di, request.getRegionUuid(), ami);

            return new AccountAmiResponse()
                    .setAmi(ami);
        } catch (Throwable t) {
            throw new AwsDiscoveryServiceException(t);
        }
    }
}
