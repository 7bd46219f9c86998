/*
 * Spring bean that reuses the shared filter-remove-list logic from its parent class, built with
 * the "vme" key passed to the parent constructor.
 */
package com.company.product.hypervisors.vme.discovery.core.operations;

import com.company.product.services.hypervisor.core.operation.AbstractSparingFilterRemoveListOperation;

import org.springframework.stereotype.Component;

@Component("VmeFilterRemoveListOperation")
public class FilterRemoveListOperation extends AbstractSparingFilterRemoveListOperation {

    public FilterRemoveListOperation() {
        super("vme");
    }
}
