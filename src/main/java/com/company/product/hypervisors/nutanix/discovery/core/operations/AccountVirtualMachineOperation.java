/*
 * Accounts a single Nutanix VM on demand. run passes the request's discovery item through
 * gr.reattach. doAccount then builds an API client and a refresh context for that item and asks
 * the VM service to discover the VM with lazy loading. A fresh list goes down with the request,
 * and the same list object ends up on the response, so any IP addresses the discovery adds reach
 * the caller. A failure at either level is rethrown as NutanixDiscoveryServiceException.
 */
package com.company.product.hypervisors.nutanix.discovery.core.operations;

import com.company.product.hypervisors.nutanix.discovery.core.call.AccountVirtualMachineRequest;
import com.company.product.hypervisors.nutanix.discovery.core.call.AccountVirtualMachineResponse;
import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.nutanix.discovery.core.operations.refresh.RefreshContext;
import com.company.product.hypervisors.nutanix.discovery.core.services.call.DiscoverVmRequest;
import com.company.product.hypervisors.nutanix.util.NutanixUtils;
import com.company.product.utils.DatetimeUtils;

import io.swagger.client.model.GetDtoUhuraVmConfigDTO;

import java.util.ArrayList;
import java.util.List;

import nutanix.v2.ApiClient2;

import org.springframework.stereotype.Component;

@Component("NutanixAccountVirtualMachineOperation")
public class AccountVirtualMachineOperation extends AbstractNutanixDiscoveryOperation {
    public AccountVirtualMachineResponse run(AccountVirtualMachineRequest request) throws NutanixDiscoveryServiceException {
        try {
            // The list starts empty and is shared by reference with DiscoverVmRequest. Whatever
            // the discovery call adds to it is what the response reports.
            List<String> learnedIpAddresses = new ArrayList<>();
            VirtualMachine vm = doAccount(request.getVm(), gr.reattach(request.getDi()), learnedIpAddresses);
            return new AccountVirtualMachineResponse(vm)
                    .setLearnedIpAddresses(learnedIpAddresses);
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    private VirtualMachine doAccount(GetDtoUhuraVmConfigDTO nutanixVm, NutanixDiscoveryItem di, List<String> learnedIpAddresses) throws NutanixDiscoveryServiceException {
        try {
            ApiClient2 apiClient = NutanixUtils.createApiClient(di);
            // The context binds the reattached item, the new API client and the current time for
            // this one discovery call.
            RefreshContext context = new RefreshContext(di, apiClient, DatetimeUtils.getCurrentDatetime());
            // Lazy loading is always switched on for this single-VM accounting path.
            DiscoverVmRequest request = new DiscoverVmRequest()
                    .setVm(nutanixVm)
                    .setUseLazyLoad(true)
                    .setLearnedIpAddresses(learnedIpAddresses)
                    .setRefreshContext(context);
            return virtualMachineService.discover(request);
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }
}
