package com.company.product.hypervisors.vmware.discovery.core.parse;

import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.vmware.vim25.mo.HostSystem;

import lombok.Getter;

/**
 * A standalone ESXi host of the inventory that a vCenter being discovered now manages: the stored
 * host, the discovery item it was added with, and the host as the vCenter reports it.
 */
@Getter
public class EsxMergeInfo {

    private final EsxHost esxHost;
    private final VmwareDiscoveryItem standaloneDi;
    private final HostSystem hostSystem;

    public EsxMergeInfo(EsxHost esxHost, VmwareDiscoveryItem standaloneDi, HostSystem hostSystem) {
        this.esxHost = esxHost;
        this.standaloneDi = standaloneDi;
        this.hostSystem = hostSystem;
    }
}
