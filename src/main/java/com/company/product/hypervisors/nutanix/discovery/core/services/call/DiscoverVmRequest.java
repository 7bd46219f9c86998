/*
 * Bundles the inputs for discovering one Nutanix VM: the refresh context, the VM configuration
 * from the API, the lazy-load flag and an optional list to receive learned IP addresses. It can be
 * built with the three-argument constructor or with the no-argument constructor plus chained
 * setters, each returning this.
 */
package com.company.product.hypervisors.nutanix.discovery.core.services.call;

import com.company.product.hypervisors.nutanix.discovery.core.operations.refresh.RefreshContext;

import io.swagger.client.model.GetDtoUhuraVmConfigDTO;

import java.util.List;

public class DiscoverVmRequest {
    private RefreshContext refreshContext;
    private GetDtoUhuraVmConfigDTO vm;
    private boolean useLazyLoad;
    private List<String> learnedIpAddresses;

    /**
     * This constructor leaves learnedIpAddresses null. A caller that wants the addresses must also
     * call setLearnedIpAddresses.
     */
    public DiscoverVmRequest(RefreshContext refreshContext, GetDtoUhuraVmConfigDTO vm, boolean useLazyLoad) {
        this.refreshContext = refreshContext;
        this.vm = vm;
        this.useLazyLoad = useLazyLoad;
    }

    public DiscoverVmRequest() {
    }

    public DiscoverVmRequest setRefreshContext(RefreshContext refreshContext) {
        this.refreshContext = refreshContext;
        return this;
    }

    public DiscoverVmRequest setVm(GetDtoUhuraVmConfigDTO vm) {
        this.vm = vm;
        return this;
    }

    public DiscoverVmRequest setUseLazyLoad(boolean useLazyLoad) {
        this.useLazyLoad = useLazyLoad;
        return this;
    }

    public DiscoverVmRequest setLearnedIpAddresses(List<String> learnedIpAddresses) {
        // The list is stored by reference, so entries added by the consumer are visible to whoever
        // passed it in.
        this.learnedIpAddresses = learnedIpAddresses;
        return this;
    }

    public RefreshContext getRefreshContext() {
        return refreshContext;
    }

    public GetDtoUhuraVmConfigDTO getVm() {
        return vm;
    }

    public boolean isUseLazyLoad() {
        return useLazyLoad;
    }

    public List<String> getLearnedIpAddresses() {
        return learnedIpAddresses;
    }

}
