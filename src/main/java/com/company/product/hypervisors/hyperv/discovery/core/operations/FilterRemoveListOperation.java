package com.company.product.hypervisors.hyperv.discovery.core.operations;

import com.company.product.services.hypervisor.core.operation.AbstractSparingFilterRemoveListOperation;

import org.springframework.stereotype.Component;

@Component("HypervFilterRemoveListOperation")
public class FilterRemoveListOperation extends AbstractSparingFilterRemoveListOperation {

    public FilterRemoveListOperation() {
        super("hyperv");
    }
}
