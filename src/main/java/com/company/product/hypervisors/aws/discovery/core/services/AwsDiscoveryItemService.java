package com.company.product.hypervisors.aws.discovery.core.services;

import com.company.product.hypervisors.aws.discovery.core.exception.AwsDiscoveryItemServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.StateInfo;
import com.company.product.services.hypervisor.core.AbstractDiscoveryItemStateService;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class AwsDiscoveryItemService
        extends AbstractDiscoveryItemStateService<AwsDiscoveryItem, StateInfo, AwsDiscoveryItemServiceException> {

    public AwsDiscoveryItemService() {
        super("aws.services.discovery.item.status.change", "aws.services.discovery.item.state.change",
                "aws.services.discovery.item.state.reset");
    }

    @Override
    protected AwsDiscoveryItemServiceException newException(Throwable t) {
        return new AwsDiscoveryItemServiceException(t);
    }

    @Override
    protected void applyEditChanges(AwsDiscoveryItem di) {
        di.applyEditChanges();
    }

    /**
     * The discovery items whose credentials belong to the AWS account with the given id.
     */
    public List<AwsDiscoveryItem> getDiscoveryItemByAccountId(String accountId) {
        return gr.getMultipleByAttribute(AwsDiscoveryItem.class, null, "accountId", accountId);
    }
}
