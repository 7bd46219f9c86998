package com.company.product.hypervisors.physical.ict;

import com.company.product.hypervisors.physical.ict.operation.ApplyJobIctChangesOperation;
import com.company.product.hypervisors.physical.ict.operation.CollectJobIctChangesOperation;
import com.company.product.services.ict.integration.AbstractListedItemsIctServiceIntegration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * ICT integration of physical machine backup jobs: the physical collect and apply operations run through
 * the shared utility service.
 */
@Service
public class PhysicalIctIntegration extends AbstractListedItemsIctServiceIntegration {

    @Autowired
    public PhysicalIctIntegration(@Qualifier("PhysicalCollectJobIctChangesOperation") CollectJobIctChangesOperation collectJobIctChangesOperation,
            @Qualifier("PhysicalApplyJobIctChangesOperation") ApplyJobIctChangesOperation applyJobIctChangesOperation) {
        super("physical machines", "Physical machine ICT check service", collectJobIctChangesOperation, applyJobIctChangesOperation);
    }
}
