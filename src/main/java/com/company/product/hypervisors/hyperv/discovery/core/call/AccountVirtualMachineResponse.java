package com.company.product.hypervisors.hyperv.discovery.core.call;

import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The inventory VM of an accounted VM; null when it could not be stored.
 */
@Getter
@AllArgsConstructor
public class AccountVirtualMachineResponse {

    private final VirtualMachine vm;
}
