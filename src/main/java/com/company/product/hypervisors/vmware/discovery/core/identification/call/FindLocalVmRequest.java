package com.company.product.hypervisors.vmware.discovery.core.identification.call;

import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.vm.VmIdentityInfo;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import java.util.Set;

/**
 * Asks for the inventory VM of a discovery item that has the identity given, leaving out the VMs
 * (by id) already matched.
 */
@Getter
@Setter
@Accessors(chain = true)
public class FindLocalVmRequest {
    private VmIdentityInfo identity;
    private VmwareDiscoveryItem di;
    private Set<Long> skipVms;
}
