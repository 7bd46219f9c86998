package com.company.product.hypervisors.proxmox.discovery.core.call;

import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The inventory VM of an accounted VM.
 */
@Getter
@AllArgsConstructor
public class AccountVirtualMachineResponse {

    private final VirtualMachine vm;
}
