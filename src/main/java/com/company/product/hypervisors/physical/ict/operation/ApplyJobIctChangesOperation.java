package com.company.product.hypervisors.physical.ict.operation;

import com.company.product.services.ict.integration.AbstractListedItemsApplyJobIctChangesOperation;

import org.springframework.stereotype.Component;

/**
 * Applies the ICT changes found for physical machine backup jobs, which list their machines one by one.
 */
@Component("PhysicalApplyJobIctChangesOperation")
public class ApplyJobIctChangesOperation extends AbstractListedItemsApplyJobIctChangesOperation {

    public ApplyJobIctChangesOperation() {
        super("physical machines");
    }
}
