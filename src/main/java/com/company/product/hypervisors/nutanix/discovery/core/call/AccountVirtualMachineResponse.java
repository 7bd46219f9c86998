/*
 * Wraps the result of accounting one Nutanix VM: the discovered VirtualMachine plus any IP
 * addresses learned along the way.
 */
package com.company.product.hypervisors.nutanix.discovery.core.call;

import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;

import java.util.Collections;
import java.util.List;

public class AccountVirtualMachineResponse {
    private VirtualMachine vm;
    private List<String> learnedIpAddresses = Collections.emptyList();

    public AccountVirtualMachineResponse(VirtualMachine vm) {
        this.vm = vm;
    }

    public VirtualMachine getVm() {
        return vm;
    }

    public List<String> getLearnedIpAddresses() {
        return learnedIpAddresses;
    }

    public AccountVirtualMachineResponse setLearnedIpAddresses(List<String> learnedIpAddresses) {
        // A null argument becomes an empty list, so getLearnedIpAddresses never returns null. A
        // non-null list is kept as the same object.
        this.learnedIpAddresses = learnedIpAddresses == null ? Collections.emptyList() : learnedIpAddresses;
        return this;
    }
}
