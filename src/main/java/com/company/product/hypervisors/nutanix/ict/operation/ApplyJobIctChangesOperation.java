package com.company.product.hypervisors.nutanix.ict.operation;

import com.company.product.services.ict.integration.AbstractListedItemsApplyJobIctChangesOperation;

import org.springframework.stereotype.Component;

/**
 * Applies the ICT changes found for Nutanix AHV backup jobs, which list their VMs one by one.
 */
@Component("NutanixApplyJobIctChangesOperation")
public class ApplyJobIctChangesOperation extends AbstractListedItemsApplyJobIctChangesOperation {

    public ApplyJobIctChangesOperation() {
        super("Nutanix AHV");
    }
}
