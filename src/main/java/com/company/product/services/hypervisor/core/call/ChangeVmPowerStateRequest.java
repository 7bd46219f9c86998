package com.company.product.services.hypervisor.core.call;

import com.company.product.services.hypervisor.interfaces.VirtualMachine;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Powers a virtual machine on (powerOn true) or off.
 */
@Getter
@AllArgsConstructor
public class ChangeVmPowerStateRequest {
    private final VirtualMachine virtualMachine;
    private final boolean powerOn;
}
