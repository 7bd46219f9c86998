package com.company.product.hypervisors.office365.ict;

import com.company.product.hypervisors.office365.ict.operation.ApplyJobIctChangesOperation;
import com.company.product.hypervisors.office365.ict.operation.CollectJobIctChangesOperation;
import com.company.product.services.ict.integration.AbstractListedItemsIctServiceIntegration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * ICT integration of Microsoft 365 backup jobs: the Microsoft 365 collect and apply operations run through
 * the shared utility service.
 */
@Service
public class Office365IctIntegration extends AbstractListedItemsIctServiceIntegration {

    @Autowired
    public Office365IctIntegration(@Qualifier("Office365CollectJobIctChangesOperation") CollectJobIctChangesOperation collectJobIctChangesOperation,
            @Qualifier("Office365ApplyJobIctChangesOperation") ApplyJobIctChangesOperation applyJobIctChangesOperation) {
        super("Microsoft 365", "Microsoft 365 ICT check service", collectJobIctChangesOperation, applyJobIctChangesOperation);
    }
}
