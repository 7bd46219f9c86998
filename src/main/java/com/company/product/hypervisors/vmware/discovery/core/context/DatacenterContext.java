package com.company.product.hypervisors.vmware.discovery.core.context;

import com.vmware.vim25.mo.VirtualMachine;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;

/**
 * What the scan of one datacenter gathers while it walks the host folder: the VMs found in the
 * resource pools, by MOR id, so that they are discovered with the VMs of the VM folder.
 */
@Getter
public class DatacenterContext {

    private final Map<String, VirtualMachine> resourcePoolVms = new HashMap<>();
}
