package com.company.product.hypervisors.hyperv.ict.operation;

import com.company.product.services.ict.integration.AbstractListedItemsApplyJobIctChangesOperation;

import org.springframework.stereotype.Component;

/**
 * Applies the ICT changes found for Hyper-V backup and replication jobs, which list their VMs one by one.
 */
@Component("HypervApplyJobIctChangesOperation")
public class ApplyJobIctChangesOperation extends AbstractListedItemsApplyJobIctChangesOperation {

    public ApplyJobIctChangesOperation() {
        super("Hyper-V");
    }
}
