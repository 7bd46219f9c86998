package com.company.product.hypervisors.office365.ict.operation;

import com.company.product.services.ict.integration.AbstractListedItemsApplyJobIctChangesOperation;

import org.springframework.stereotype.Component;

/**
 * Applies the ICT changes found for Microsoft 365 backup jobs, which list their items one by one.
 */
@Component("Office365ApplyJobIctChangesOperation")
public class ApplyJobIctChangesOperation extends AbstractListedItemsApplyJobIctChangesOperation {

    public ApplyJobIctChangesOperation() {
        super("Microsoft 365");
    }
}
