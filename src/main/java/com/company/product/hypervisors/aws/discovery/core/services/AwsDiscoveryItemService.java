package com.company.product.hypervisors.aws.discovery.core.services;

import com.company.product.hypervisors.aws.discovery.core.exception.AwsDiscoveryItemServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.StateInfo;
import com.company.product.services.hypervisor.core.AbstractCloudAccountDiscoveryItemService;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class AwsDiscoveryItemService
        extends AbstractCloudAccountDiscoveryItemService<AwsDiscoveryItem, StateInfo, AwsDiscoveryItemServiceException> {

    public AwsDiscoveryItemService() {
        super("aws");
    }

    @Override
    protected AwsDiscoveryItemServiceException newException(Throwable t) {
        return new AwsDiscoveryItemServiceException(t);
    }

    /**
     * The discovery items whose credentials belong to the AWS account with the given id.
     */
    public List<AwsDiscoveryItem> getDiscoveryItemByAccountId(String accountId) {
        return gr.getMultipleByAttribute(AwsDiscoveryItem.class, null, "accountId", accountId);
    }
}
