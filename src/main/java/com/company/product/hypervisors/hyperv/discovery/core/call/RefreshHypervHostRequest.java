package com.company.product.hypervisors.hyperv.discovery.core.call;

import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.services.core.request.AbstractRequest;

/**
 * Refreshes one Hyper-V host and what it holds.
 */
public class RefreshHypervHostRequest extends AbstractRequest {

    private final HypervHost hypervHost;

    public RefreshHypervHostRequest(HypervHost hypervHost) {
        this.hypervHost = hypervHost;
    }

    public HypervHost getHypervHost() {
        return hypervHost;
    }
}
