/*
 * Read-only pairing of licensed VM identifiers and used-host info, set once in the constructor;
 * there are no setters. The constructor keeps the given collections themselves, so later changes
 * to them show through the getters.
 */
package com.company.product.services.datasecurity.monitoring.core.call;

import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.licensing.allocation.model.UsedHostInfo;

import java.util.Collection;
import java.util.List;

public class MonitoringObjectSourceInfoResponse {
    private List<LicensedUnitIdentifier> sourceVmItems;
    private Collection<UsedHostInfo> usedHosts;
    
    public MonitoringObjectSourceInfoResponse(List<LicensedUnitIdentifier> sourceVmItems, Collection<UsedHostInfo> usedHosts) {
        this.sourceVmItems = sourceVmItems;
        this.usedHosts =usedHosts;
    }

    public List<LicensedUnitIdentifier> getSourceVmItems() {
        return sourceVmItems;
    }
    
    public Collection<UsedHostInfo> getUsedHosts() {
        return usedHosts;
    }

}
