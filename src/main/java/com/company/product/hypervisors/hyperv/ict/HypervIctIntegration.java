package com.company.product.hypervisors.hyperv.ict;

import com.company.product.hypervisors.hyperv.ict.operation.ApplyJobIctChangesOperation;
import com.company.product.hypervisors.hyperv.ict.operation.CollectJobIctChangesOperation;
import com.company.product.services.ict.integration.AbstractListedItemsIctServiceIntegration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * ICT integration of Hyper-V backup and replication jobs: the Hyper-V collect and apply operations
 * run through the shared utility service.
 */
@Service
public class HypervIctIntegration extends AbstractListedItemsIctServiceIntegration {

    @Autowired
    public HypervIctIntegration(@Qualifier("HypervCollectJobIctChangesOperation") CollectJobIctChangesOperation collectJobIctChangesOperation,
            @Qualifier("HypervApplyJobIctChangesOperation") ApplyJobIctChangesOperation applyJobIctChangesOperation) {
        super("Hyper-V", "Hyper-V ICT check service", collectJobIctChangesOperation, applyJobIctChangesOperation);
    }
}
