package com.company.product.hypervisors.vmware.discovery.core.services.call;

import com.vmware.vim25.mo.ServiceInstance;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Asks to register the VM whose configuration file is at the path given, under a name, on a host
 * of a datacenter, through a connection that the caller holds.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RegisterVmRequest {
    private ServiceInstance si;
    private String vmPath;
    private String vmName;
    private String hostMorId;
    private String datacenterMorId;
}
