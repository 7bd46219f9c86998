package com.company.product.hypervisors.aws.discovery.core;

import com.company.product.hypervisors.aws.discovery.core.call.AccountAmiRequest;
import com.company.product.hypervisors.aws.discovery.core.call.AccountAmiResponse;
import com.company.product.hypervisors.aws.discovery.core.call.AccountInstanceRequest;
import com.company.product.hypervisors.aws.discovery.core.call.AccountInstanceResponse;
import com.company.product.hypervisors.aws.discovery.core.call.AccountSavepointsRequest;
import com.company.product.hypervisors.aws.discovery.core.exception.AwsDiscoveryServiceException;
import com.company.product.hypervisors.aws.discovery.core.operations.AccountAmiOperation;
import com.company.product.hypervisors.aws.discovery.core.operations.AccountInstanceOperation;
import com.company.product.hypervisors.aws.discovery.core.operations.AccountSavepointOperation;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.utils.CommonUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Entry point for storing single AWS items (replica AMIs and their recovery points) discovered
 * outside a full refresh.
 */
@Service
public class AwsDiscoveryService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private AccountAmiOperation accountAmiOperation;

    @Autowired
    private AccountSavepointOperation accountSavepointOperation;

    @Autowired
    private AccountInstanceOperation accountInstanceOperation;

    public AccountAmiResponse accountAmi(AccountAmiRequest request) throws AwsDiscoveryServiceException {
        return accountAmiOperation.run(request);
    }

    public void accountSavepoints(AccountSavepointsRequest request) throws AwsDiscoveryServiceException {
        accountSavepointOperation.run(request);
    }

    /**
     * Stores the instance that the request names, e.g. one launched by a recovery.
     */
    public AccountInstanceResponse accountInstance(AccountInstanceRequest request) throws AwsDiscoveryServiceException {
        return accountInstanceOperation.run(request);
    }

    /**
     * The name of the AWS account that holds the item with the given vid.
     */
    public String getAwsAccountName(final String vid) throws AwsDiscoveryServiceException {
        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @SuppressWarnings("unchecked")
                @Override
                public <T> T execute() throws Exception {
                    Hierarchical item = InventoryUtils.getExisting(gr, vid);
                    DiscoveryItem di = CommonUtils.getDiscoveryItem(item);
                    return (T) di.getName();
                }
            });
        } catch (Throwable t) {
            throw new AwsDiscoveryServiceException(t);
        }
    }
}
