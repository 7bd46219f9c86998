package com.company.product.hypervisors.nas.ict.operation;

import com.company.product.services.ict.integration.AbstractListedItemsApplyJobIctChangesOperation;

import org.springframework.stereotype.Component;

/**
 * Applies the ICT changes found for NAS backup jobs, which list their file shares one by one.
 */
@Component("NasApplyJobIctChangesOperation")
public class ApplyJobIctChangesOperation extends AbstractListedItemsApplyJobIctChangesOperation
{
    public ApplyJobIctChangesOperation()
    {
        super("NAS");
    }
}
